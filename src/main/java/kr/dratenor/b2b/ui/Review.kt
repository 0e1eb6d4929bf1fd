/*
 * Builds an editable review screen from the finished-run draft held in vm.draft, with one card per
 * vehicle whose work lines can be recategorised, retimed, deleted or added before submission. The
 * draft JSON is copied into a state list of DraftLine objects, which LineEditor and TimeField
 * mutate in place. Submitting normalises and validates every line, then opens a confirmation that
 * counts changes against the original keys before calling vm.submitReview with all trip ids and
 * the lines. If vm.overlap is set, OverwriteDialog shows the clashing records and sends a required
 * reason to vm.overwriteReview.
 */
package kr.dratenor.b2b.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kr.dratenor.b2b.data.Time
import kr.dratenor.b2b.data.objects
import kr.dratenor.b2b.data.str
import kr.dratenor.b2b.i18n.t
import kr.dratenor.b2b.i18n.tx
import org.json.JSONArray
import org.json.JSONObject

/**
 * Category labels offered in each line's dropdown; a newly added line starts with the first one.
 */
private val CATS = listOf("상시대기", "제설작업(주)", "제설작업(야)", "작업대기(주)", "작업대기(야)")

/** 끝난 운행을 한 운행일지 초안으로 — 회차들 그대로 + 화면에서 고치거나 지우거나 더해 제출. */
@Composable
fun ReviewScreen(vm: AppVm) {
    // Without a draft nothing is drawn, including the dialogs below.
    val d = vm.draft ?: return
    // Keyed on d, so a new draft object rebuilds the vehicle list and discards all unsaved edits
    // in lines.
    val vehicles = remember(d) { d.optJSONArray("vehicles")?.objects() ?: emptyList() }
    // 편집 가능한 사본
    val lines = remember(d) {
        // Flattens every vehicle's lines into one list, stamping each with its vehicleId so the
        // cards can filter them back out. Missing "lines" arrays add nothing.
        mutableStateListOf<DraftLine>().apply {
            vehicles.forEach { v ->
                v.optJSONArray("lines")?.objects()?.forEach { l ->
                    add(DraftLine(
                        key = l.str("key"),
                        vehicleId = v.optLong("vehicleId"),
                        day = l.str("day"),
                        category = l.str("category"),
                        start = l.str("start"),
                        end = l.str("end"),
                        nextDay = l.optBoolean("nextDay"),
                    ))
                }
            }
        }
    }
    // Keys present when the draft was loaded; lines added on screen have a null key and never
    // enter this set, so later deletions can be counted against it.
    val origKeys = remember(d) { lines.mapNotNull { it.key }.toSet() }
    var reason by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }

    BackHandler { vm.closeReview() }

    Column(Modifier.fillMaxSize().background(C.bg)) {
        // The header shows the vehicle count and the draft's "trips" number, which optInt reads as
        // 0 when absent.
        Header(t("운행일지 반영"), t("차량 {0}대 · 운행 {1}회", vehicles.size, d.optInt("trips"))) {
            LineButton(t("닫기"), { vm.closeReview() })
        }
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The submit button only exists in the non-empty branch, so an empty draft cannot be
            // submitted.
            if (vehicles.isEmpty()) {
                Card { Text(t("끝난 운행이 없어요.")) }
            } else {
                Text(
                    t("끝난 운행으로 만든 초안이에요. 고치거나 지우고 더한 뒤 제출하면 운행일지에 올라가요."),
                    fontSize = 17.sp, color = C.sub,
                )
                for (v in vehicles) {
                    Card {
                        CardTitle(t("{0}호차 {1} · {2}", v.optInt("fleetNo"), tx(v.str("kind")), v.str("driverName")))
                        val trips = v.optJSONArray("trips")?.objects() ?: emptyList()
                        // Summarises each trip as its departure and arrival formatted by
                        // Time.hhmm, with a marker when "proxy" is true.
                        Text(trips.joinToString(" · ") {
                            Time.hhmm(it.str("departAt")) + "~" + Time.hhmm(it.str("arriveAt")) +
                                if (it.optBoolean("proxy")) " " + t("(대리)") else ""
                        }, fontSize = 15.sp, color = C.sub)
                        // Lines are matched to cards by vehicleId, so a line whose id matches no
                        // vehicle is kept and submitted but never shown.
                        for (l in lines.filter { it.vehicleId == v.optLong("vehicleId") }) {
                            // key(l) ties each editor's remembered state, such as the open
                            // dropdown and the typed time text, to its own line, so removing one
                            // line does not pass that state to the next.
                            key(l) { LineEditor(l) { lines.remove(l) } }
                        }
                        LineButton(t("+ 줄 추가"), {
                            val vehicleId = v.optLong("vehicleId")
                            // The first existing line of this vehicle supplies the day; if there
                            // is none, Time.todaySeoul() is used.
                            val around = lines.firstOrNull { it.vehicleId == vehicleId }
                            lines.add(DraftLine(
                                key = null, vehicleId = vehicleId,
                                // 이 차량의 첫 줄과 같은 날에서 시작 — 없으면 오늘
                                day = around?.day ?: Time.todaySeoul(),
                                category = "상시대기", start = "", end = "", nextDay = false,
                            ))
                        }, Modifier.fillMaxWidth())
                    }
                }
                // The reason is capped at 300 characters as it is typed.
                OutlinedTextField(reason, { reason = it.take(300) }, Modifier.fillMaxWidth(),
                    label = { Text(t("수정 사유 (선택) — 달면 수정 이력에 남아요")) },
                    shape = RoundedCornerShape(14.dp))
                if (error.isNotBlank()) Text(error, color = C.bad, fontSize = 16.sp)
                BigButton(t("제출하기"), {
                    // Every line is normalised before checking, so the first line that still
                    // reports an error stops submission and is described in the message; otherwise
                    // the error clears and the confirmation opens.
                    lines.forEach { it.normalize() }
                    lines.firstOrNull { it.error() != null }?.let {
                        error = t("입력값에 오류가 있어요: {0} {1}~{2} — {3}",
                            tx(it.category), it.start, it.end, it.error())
                        return@BigButton
                    }
                    error = ""; confirm = true
                }, enabled = !vm.busy, height = 72)
            }
        }
    }

    // 겹치는 기존 기록이 있으면 — 사유를 달고 덮어쓸 수 있다
    vm.overlap?.let { o ->
        OverwriteDialog(o, { vm.cancelOverwrite() }) { why -> vm.overwriteReview(why) }
    }

    if (confirm) {
        // A line counts as changed only if it has a key and its "category|start|end|nextDay"
        // string differs from orig; for example, a line moved from 09:00 to 09:30 gives a
        // different string and is counted.
        val changed = lines.count {
            it.key != null && it.category + "|" + it.start + "|" + it.end + "|" + it.nextDay != it.orig
        }
        // Added lines are exactly those with a null key, so a deleted original line cannot be
        // counted here.
        val added = lines.count { it.key == null }
        // Removed counts original keys that no remaining line carries; deleting two of five loaded
        // lines gives 2.
        val removed = origKeys.count { o -> lines.none { it.key == o } }
        val dismiss = { confirm = false }
        // On confirm, the trip ids of every vehicle are sent, not only those of edited lines,
        // together with every line's json() and the reason.
        AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = { TextButton(onClick = {
                confirm = false
                val ids = JSONArray(); vehicles.forEach { v ->
                    (v.optJSONArray("trips")?.objects() ?: emptyList())
                        .forEach { ids.put(it.optLong("id")) }
                }
                val arr = JSONArray(); lines.forEach { arr.put(it.json()) }
                vm.submitReview(ids, arr, reason)
            }) { Text(t("제출")) } },
            dismissButton = { TextButton(onClick = dismiss) { Text(t("취소")) } },
            title = { Text(t("제출할까요?")) },
            text = { Text(
                t("{0}줄 · 고침 {1}, 추가 {2}, 지움 {3}\n제출하면 운행일지에 올라가요.",
                    lines.size, changed, added, removed),
                fontSize = 18.sp) },
        )
    }
}

/** 줄 한 개 — 구분 고치기 · 시작/끝 시각 · 익일, 그리고 지우기. */
@Composable
private fun LineEditor(l: DraftLine, onDelete: () -> Unit) {
    // Whether this line's category dropdown is showing.
    var open by remember { mutableStateOf(false) }
    // Recomputed on every recomposition, so the tint and the status text follow edits at once.
    val err = l.error()
    Column(
        Modifier.fillMaxWidth()
            .background(if (err != null) C.badSoft else C.weak, RoundedCornerShape(14.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                LineButton(tx(l.category) + " ▾", { open = true }, Modifier.fillMaxWidth())
                DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                    // Choosing a category writes straight into the shared DraftLine, which is the
                    // same object submission reads.
                    CATS.forEach { c -> DropdownMenuItem(text = { Text(c) }, onClick = { l.category = c; open = false }) }
                }
            }
            TextButton(onClick = onDelete) { Text(t("지우기")) }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // 시작·끝 시각은 직접 친다
            TimeField(l.start) { l.start = it }
            Text("~", fontSize = 20.sp)
            TimeField(l.end) { l.end = it }
            // The next-day flag is a plain toggle on the line, read by DraftLine's own checks and
            // duration.
            Checkbox(l.nextDay, { l.nextDay = it })
            Text(t("익일"), fontSize = 17.sp, softWrap = false)
        }
        Text(
            if (err == null) "${l.day.takeLast(5).replace('-', '/')} · ${t("{0}시간", "%.2f".format(Locale.ROOT, (l.minutes() ?: 0) / 60.0))}" +
                (if (l.key == null) " · " + t("추가") else "") else err,
            fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            color = if (err != null) C.bad else C.sub,
        )
    }
}

// 시분을 직접 친다 — 숫자 네 자리를 채우면 시분 꼴로 맞춘다
@Composable
private fun TimeField(value: String, onChange: (String) -> Unit) {
    // 커서를 함께 들고 가려고 TextFieldValue로 둔다
    var tf by remember { mutableStateOf(TextFieldValue(value, TextRange(value.length))) }
    // 바깥에서 value가 바뀌면 그 값으로 바꾸고 커서는 끝에 둔다
    LaunchedEffect(value) {
        // Only outside changes replace the field; when the parent echoes back what was just typed,
        // the texts match and the cursor stays where it was.
        if (value != tf.text) tf = TextFieldValue(value, TextRange(value.length))
    }
    // 칸의 값과 바깥 값을 함께 바꾼다
    fun push(t: TextFieldValue) { tf = t; onChange(t.text) }

    // Typed text is reduced to digits and ':' and cut to five characters, so "12:345" becomes
    // "12:34". When exactly four digits are present, a non-null Time.normHm result replaces the
    // text with the cursor at the end. Otherwise the filtered text is kept and the cursor is
    // clamped to its length. Losing focus applies Time.normHm once more when that changes the
    // text.
    OutlinedTextField(
        tf, { raw ->
            val kept = raw.text.filter { it.isDigit() || it == ':' }.take(5)
            val digits = kept.count { it.isDigit() }
            // 숫자 네 자리를 채웠을 때만 정규화한다
            val norm = if (digits == 4) Time.normHm(kept) else null
            push(
                if (norm != null) TextFieldValue(norm, TextRange(norm.length))
                // 그 밖에는 걸러낸 글자만 두고 커서는 글자 수 안에 둔다
                else raw.copy(text = kept, selection = TextRange(raw.selection.end.coerceAtMost(kept.length))),
            )
        },
        Modifier.width(96.dp).onFocusChanged {
            // 포커스를 잃으면 정규화한 값으로 바꾼다
            if (!it.isFocused) Time.normHm(tf.text)?.takeIf { n -> n != tf.text }?.let { n ->
                push(TextFieldValue(n, TextRange(n.length)))
            }
        },
        shape = RoundedCornerShape(12.dp),
        textStyle = TextStyle(
            fontSize = 19.sp, textAlign = TextAlign.Center),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        placeholder = { Text("00:00") }, singleLine = true,
    )
}

/** 충돌을 알리고, 이유를 달아 덮어쓰게 한다 — 지운 것은 지워진 기록으로 남는다. */
@Composable
private fun OverwriteDialog(o: JSONObject, onCancel: () -> Unit, onOverwrite: (String) -> Unit) {
    // Overwrite reason, kept only while this dialog stays in the composition.
    var why by remember { mutableStateOf("") }
    // The overwrite button is disabled while the reason is blank, and the reason is trimmed before
    // being passed on.
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text(t("운행일지에 이미 적힌 시간이에요")) },
        text = { Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(t("같은 시간에 운행일지 기록이 이미 있어요. 덮어쓸까요? 기존 기록은 지워진 것으로 표시되고 수정 이력에 남아요."),
                fontSize = 16.sp)
            // Each overlap entry gives a label plus "existing" records drawn struck through and
            // "incoming" records drawn in bold, each shown as MM/DD, category and start~end.
            o.optJSONArray("overlaps")?.objects()?.forEach { v ->
                Text(tx(v.str("label")), fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(t("기존 기록 (빠져요)"), fontSize = 14.sp, color = C.sub)
                v.optJSONArray("existing")?.objects()?.forEach {
                    Text(it.str("day").takeLast(5).replace('-', '/') + " " + tx(it.str("category")) +
                        " " + it.str("start") + "~" + it.str("end"), fontSize = 16.sp,
                        color = C.bad, textDecoration = TextDecoration.LineThrough)
                }
                Text(t("새로 올릴 기록"), fontSize = 14.sp, color = C.sub)
                v.optJSONArray("incoming")?.objects()?.forEach {
                    Text(it.str("day").takeLast(5).replace('-', '/') + " " + tx(it.str("category")) +
                        " " + it.str("start") + "~" + it.str("end"), fontSize = 16.sp,
                        color = C.ok, fontWeight = FontWeight.Bold)
                }
            }
            // Same 300-character cap as the submission reason.
            OutlinedTextField(why, { why = it.take(300) }, Modifier.fillMaxWidth(),
                label = { Text(t("어떤 이유로 덮어씁니까? (필수)")) }, shape = RoundedCornerShape(12.dp))
        } },
        confirmButton = { TextButton(onClick = { onOverwrite(why.trim()) },
            enabled = why.isNotBlank()) { Text(t("덮어쓰기")) } },
        dismissButton = { TextButton(onClick = onCancel) { Text(t("취소")) } },
    )
}
