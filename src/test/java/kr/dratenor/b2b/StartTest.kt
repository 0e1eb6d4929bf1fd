/*
 * Checks that a launch with no session opens the login screen, showing the app name, the
 * invite-code button and manual address entry.
 */
package kr.dratenor.b2b

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val h by lazy { Harness(compose) }

    @After fun tearDown() = h.stop()

    @Test fun freshInstallShowsTheLoginScreenLookingForTheServer() {
        h.launch()
        h.waitText("DRATENOR")
        h.waitText("초대코드로 시작하기")
        h.waitText("주소 직접 넣기")
    }
}
