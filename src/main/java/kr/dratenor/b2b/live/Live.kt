package kr.dratenor.b2b.live

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 라이브 이벤트 버스와 공유 상태.
 */
object Live {
    /** 라이브 이벤트 스트림. */
    val events = MutableSharedFlow<LiveEvent>(extraBufferCapacity = 64)

    /** 연결 상태. */
    val connected = MutableStateFlow(false)

    /** 지금 열람 중 채팅방 id — -1=닫힘. */
    @Volatile
    var openRoomId = -1L

    /** 내 userId — -1=미정. */
    @Volatile
    var myId = -1L

    /** 앱이 화면에 보이는지(포그라운드). */
    @Volatile
    var appVisible = false
}
