package kr.dratenor.b2b.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kr.dratenor.b2b.data.Time
import kr.dratenor.b2b.i18n.t

import org.json.JSONObject

// 편집 중인 한 줄(차량·날짜별 구분과 시작/종료 시각). orig는 처음 값을 이어 붙인 것.
class DraftLine(
    val key: String?, val vehicleId: Long, val day: String,
    category: String, start: String, end: String, nextDay: Boolean
) {
    var category by mutableStateOf(category)
    var start by mutableStateOf(start)
    var end by mutableStateOf(end)
    var nextDay by mutableStateOf(nextDay)
    /**
     * orig is taken once from the constructor values. Later edits to the state fields never change
     * it, so comparing against it shows edits.
     */
    val orig: String = "$category|$start|$end|$nextDay"

    /**
     * Only exact two-digit HH:MM matches, so "9:05" gives null. Hours are not capped: "25:00"
     * gives 1500.
     */
    private fun minutesOf(s: String): Int? =
        Regex("^(\\d{2}):(\\d{2})\$").find(s)?.let { it.groupValues[1].toInt() * 60 + it.groupValues[2].toInt() }

    fun minutes(): Int? {
        val a = minutesOf(start) ?: return null
        val b = minutesOf(end) ?: return null
        // nextDay adds one day: 22:00 to 06:00 gives 360 - 1320 + 1440 = 480.
        return b - a + if (nextDay) 1440 else 0
    }

    // null이면 정상, 아니면 오류 메시지.
    // 새 줄(key 없음)은 길이 0을 허용하지 않는다.
    fun error(): String? {
        val m = minutes() ?: return t("시각을 0000처럼 넣어 주세요")
        if (m < 0 || (m == 0 && key == null)) return t("종료가 시작보다 빨라요")
        return null
    }

    // 시작/종료 시각을 표준 형식으로 맞춘다(맞출 수 없으면 그대로 둔다).
    fun normalize() {
        Time.normHm(start)?.let { start = it }
        Time.normHm(end)?.let { end = it }
    }

    fun json(): JSONObject = JSONObject()
        .put("key", key ?: JSONObject.NULL).put("vehicleId", vehicleId).put("day", day)
        .put("category", category).put("start", start).put("end", end).put("nextDay", nextDay)
}
