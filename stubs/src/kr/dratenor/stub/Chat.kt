// Part of stubs/: a small in-memory stand-in for the app's backend, for tests and local runs; not
// the product's server. Chat rooms, messages (text and the foreman's notices) and read positions.
package kr.dratenor.stub

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

private fun StubServer.readPos(roomId: Long, personId: Long): Long = readPositions[roomId]?.get(personId) ?: 0L

private fun StubServer.room(r: Req, id: Long): Pair<ChatRoom, Person> {
    val me = person(r)
    val room = rooms.firstOrNull { it.id == id } ?: throw Fail(404, "not_found", "그 대화방을 찾을 수 없어요.")
    if (me.id !in room.members) throw Fail(403, "forbidden", "이 대화방에 들어 있지 않아요.")
    return room to me
}

/** unreadCount = members other than the sender whose read position is below the message. */
private fun StubServer.messageJson(m: ChatMessage): JSONObject {
    val room = rooms.first { it.id == m.roomId }
    return obj("id" to m.id, "roomId" to m.roomId, "senderId" to m.senderId, "senderName" to m.senderName,
        "body" to m.body, "kind" to m.kind, "at" to m.at,
        "unreadCount" to room.members.count { it != m.senderId && readPos(room.id, it) < m.id })
}

/** GET /api/chat/rooms -> the caller's rooms, the latest message first. */
internal fun StubServer.chatRooms(r: Req): Any {
    val me = person(r)
    val mine = rooms.filter { me.id in it.members }.map { room ->
        val list = messages.filter { it.roomId == room.id }
        val last = list.lastOrNull()
        val pos = readPos(room.id, me.id)
        last to obj("id" to room.id, "title" to room.title, "kind" to room.kind,
            "unread" to list.count { it.senderId != me.id && it.id > pos }, "memberCount" to room.members.size,
            "lastBody" to (last?.body ?: ""), "lastKind" to (last?.kind ?: ""), "lastAt" to (last?.at ?: ""))
    }
    return arr(mine.sortedByDescending { it.first?.id ?: 0L }.map { it.second })
}

/** GET /api/chat/rooms/{id}/messages -> every message of the room, oldest first. */
internal fun StubServer.chatMessages(r: Req, id: Long): Any {
    val (room, _) = room(r, id)
    return arr(messages.filter { it.roomId == room.id }.map { messageJson(it) })
}

/** Moves a read position forward only; tells the other members when it moved. */
private fun StubServer.markRead(room: ChatRoom, personId: Long, upTo: Long): Long {
    val positions = readPositions.getOrPut(room.id) { ConcurrentHashMap() }
    val old = positions[personId] ?: 0L
    if (upTo > old) {
        positions[personId] = upTo
        push(room.members.filter { it != personId }, "chat.read",
            obj("roomId" to room.id, "personId" to personId, "lastReadId" to upTo))
    }
    return maxOf(old, upTo)
}

/** POST /api/chat/rooms/{id}/messages {body, kind: text|notice, clientId} -> the message */
internal fun StubServer.sendMessage(r: Req, id: Long): Any {
    val (room, me) = room(r, id)
    val clientId = r.body.text("clientId")
    if (clientId.isNotBlank())
        messages.firstOrNull { it.roomId == room.id && it.senderId == me.id && it.clientId == clientId }?.let { return messageJson(it) }
    val body = r.body.text("body").trim()
    val kind = r.body.text("kind").ifBlank { "text" }
    if (body.isBlank()) throw Fail(400, "invalid", "보낼 내용을 넣어 주세요.")
    if (body.length > 2000) throw Fail(400, "invalid", "2000자까지 보낼 수 있어요.")
    if (kind != "text" && kind != "notice") throw Fail(400, "invalid", "메시지 종류가 맞지 않아요.")
    if (kind == "notice" && me.role != "foreman") throw Fail(403, "forbidden", "공지는 반장만 보낼 수 있어요.")
    val m = ChatMessage(newId(), room.id, me.id, me.name, body, kind, nowIso(), clientId)
    messages.add(m)
    push(room.members, "chat.message", messageJson(m))
    markRead(room, me.id, m.id)
    if (kind == "notice")
        push(room.members.filter { it != me.id }, "notice.new",
            obj("roomId" to room.id, "id" to m.id, "body" to body, "sender" to me.name))
    return messageJson(m)
}

/** POST /api/chat/rooms/{id}/read {lastId} -> {lastReadId}; never moves back, never past the last message. */
internal fun StubServer.readRoom(r: Req, id: Long): Any {
    val (room, me) = room(r, id)
    val lastInRoom = messages.lastOrNull { it.roomId == room.id }?.id ?: 0L
    val upTo = minOf(r.body.optLong("lastId"), lastInRoom)
    return obj("lastReadId" to markRead(room, me.id, upTo))
}
