/*
 * Checks DraftLine's rules without any screen. minutes() is taken from start and end, error()
 * flags badly typed or reversed times, and normalize() rewrites short digit input to HH:mm.
 */
package kr.dratenor.b2b

import kr.dratenor.b2b.ui.DraftLine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ReviewRulesTest {
    private fun line(start: String, end: String, nextDay: Boolean = false, key: String? = "t1-0") =
        DraftLine(key, 201, "2026-01-11", "상시대기", start, end, nextDay)

    @Test fun draftLineMinutesAndErrors() {
        assertEquals(90, line("05:00", "06:30").minutes())
        // With nextDay the end falls on the following day, so 22:00 to 06:00 is 2 h + 6 h = 480
        // minutes and is not an error.
        assertEquals(480, line("22:00", "06:00", nextDay = true).minutes())
        assertNull(line("22:00", "06:00", nextDay = true).error())
        assertEquals("시각을 0000처럼 넣어 주세요", line("9:05", "10:00").error())
        assertEquals("시각을 0000처럼 넣어 주세요", line("09:05", "").error())
        assertEquals("종료가 시작보다 빨라요", line("06:00", "05:30").error())
        // A zero-length line may stay as the draft made it, but not be added.
        assertNull(line("06:00", "06:00").error())
        assertEquals("종료가 시작보다 빨라요", line("06:00", "06:00", key = null).error())
        // 530 becomes 05:30 and 7 becomes 07:00, giving 90 minutes.
        val l = line("530", "7")
        l.normalize()
        assertEquals("05:30~07:00", "${l.start}~${l.end}")
        assertEquals(90, l.minutes())
    }
}
