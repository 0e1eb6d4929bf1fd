/*
 * Checks Time's formatting of server times in Seoul and its parsing of typed times, switching Lang
 * between checks.
 */
package kr.dratenor.b2b.data

import java.time.Instant
import kr.dratenor.b2b.i18n.Lang
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TimeRulesTest {
    @Test fun timesAndDaysShowInSeoulInTheChosenLanguage() {
        val iso = "2025-01-01T15:05:00Z"
        // 15:05Z is 00:05 the next day in Seoul (UTC+9), so the day key and the day both read 2
        // January.
        assertEquals(listOf("00:05", "2025-01-02", "1월 2일 (목)"), listOf(Time.hhmm(iso), Time.dayKey(iso), Time.day(iso)))
        Lang.init("en")
        assertEquals("Thu, Jan 2", Time.day(iso))
        Lang.init("ko")
        // Unreadable, null or empty input gives an empty string.
        assertEquals(listOf("", "", ""), listOf(Time.hhmm("어제"), Time.day(null), Time.dayKey("")))
    }

    @Test fun typedTimesAreNormalisedOrRefused() {
        assertEquals(listOf("07:00", "07:30", "07:30", "23:59", null, null, null),
            listOf("7", "730", "07:30", " 23:59 ", "24:00", "7:60", "7시").map(Time::normHm))
        val at = listOf("0530", "05:30", "5:30").map(Time::nextAt)
        assertEquals(1, at.toSet().size)
        val t = Instant.parse(at[0])
        // nextAt gives the next 05:30 from now, which lies within the coming day; the check allows
        // 60 s of slack before now.
        assertTrue(t > Instant.now().minusSeconds(60) && t <= Instant.now().plusSeconds(86_400))
        assertEquals("05:30", Time.hhmm(at[0]))
        assertEquals(listOf(null, null, null), listOf("25:00", "5:60", "").map(Time::nextAt))
    }
}
