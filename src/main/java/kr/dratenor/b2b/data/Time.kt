package kr.dratenor.b2b.data

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kr.dratenor.b2b.i18n.Lang

/** ISO-8601 시각을 Asia/Seoul 기준으로 파싱·표시하는 도우미. */
object Time {
    private val seoul: ZoneId = ZoneId.of("Asia/Seoul")
    private val hm = DateTimeFormatter.ofPattern("HH:mm").withZone(seoul)
    private val md = DateTimeFormatter.ofPattern("M월 d일 (E)", Locale.KOREAN).withZone(seoul)
    private val mdEn = DateTimeFormatter.ofPattern("EEE, MMM d", Locale.ENGLISH).withZone(seoul)
    fun parse(iso: String?): Instant? = runCatching { iso?.takeIf { it.isNotBlank() }?.let { Instant.parse(it) } }.getOrNull()

    /** 언어 설정에 맞춘 날짜 표시 — 파싱 실패면 빈 문자열. */
    fun day(iso: String?): String {
        val t = parse(iso)
        return if (t != null) (if (Lang.en) mdEn else md).format(t) else ""
    }
    fun hhmm(iso: String?): String = parse(iso)?.let { hm.format(it) } ?: ""
    fun nowIso(): String = Instant.now().toString()
    /** 서울 달력 오늘 YYYY-MM-DD. */
    fun todaySeoul(): String = DateTimeFormatter.ISO_LOCAL_DATE.withZone(seoul).format(Instant.now())
    /** 서울 달력 날짜(YYYY-MM-DD) — 파싱 실패면 빈 문자열. */
    fun dayKey(iso: String?): String = parse(iso)?.let { DateTimeFormatter.ISO_LOCAL_DATE.withZone(seoul).format(it) } ?: ""

    /** 입력된 시·분을 정규화한다 — 인식하지 못하거나 범위를 벗어나면 null. */
    fun normHm(raw: String): String? {
        val t = raw.trim()
        val (h, m) = when {
            Regex("""^\d{1,2}:\d{2}$""").matches(t) -> t.substringBefore(':').toInt() to t.substringAfter(':').toInt()
            Regex("""^\d{1,2}$""").matches(t) -> t.toInt() to 0
            Regex("""^\d{3,4}$""").matches(t) -> t.dropLast(2).toInt() to t.takeLast(2).toInt()
            else -> return null
        }
        return if (h in 0..23 && m in 0..59) String.format(Locale.ROOT, "%02d:%02d", h, m) else null
    }

    /** 시·분을 서울 기준 다음 도달 시각(ISO)으로 — 이미 지났으면 내일, 맞지 않으면 null. */
    fun nextAt(hhmm: String): String? {
        val m = Regex("""^(\d{1,2}):?(\d{2})$""").find(hhmm.trim()) ?: return null
        val h = m.groupValues[1].toInt(); val mi = m.groupValues[2].toInt()
        if (h > 23 || mi > 59) return null   // strict: "25:00"이 내일 25:00으로 밀리면 안 됨
        val now = ZonedDateTime.now(seoul)
        var t = now.withHour(h).withMinute(mi).withSecond(0).withNano(0)
        if (t.isBefore(now)) t = t.plusDays(1)
        return t.toInstant().toString()
    }
}
