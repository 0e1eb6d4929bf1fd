/*
 * Drives the app's sign-in paths through Compose against the stub server that Harness starts. The
 * paths are a typed server address, sign-up followed by an invite code, ID sign-in, invite-code
 * sign-in with consent, the permission setup screen, the language switch, sign-out, and a stored
 * or revoked session. Each test grants permissions or stores a session before launching
 * MainActivity. tearDown then closes every activity, service and the stub so nothing carries into
 * the next test.
 */
package kr.dratenor.b2b

import android.app.NotificationManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AuthTest {
    /**
     * An empty rule launches no activity itself, so each test can store a session or grant
     * permissions before Harness.launch starts MainActivity.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Lazy, so the Harness is built on the test's first use of h. Building it starts the stub and
     * resets Live state.
     */
    private val h by lazy { Harness(compose) }

    @After fun tearDown() = h.stop()

    /**
     * Waits for a node containing the text and clicks the first match. scroll = true first brings
     * it into view on forms taller than the screen.
     */
    private fun tap(text: String, scroll: Boolean = false) = h.waitText(text).apply { if (scroll) performScrollTo() }.performClick()
    /**
     * Does not wait, so the labelled field must already be shown. The text is appended to whatever
     * the field holds.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextInput(text)
    /**
     * Reads the call-out channel's current name, which the language switch is expected to change.
     * The !! fails the test if the notification service is missing.
     */
    private fun channel() = h.app.getSystemService(NotificationManager::class.java)!!
        .getNotificationChannel(DratenorApp.CH_CALLOUT).name.toString()

    /** A fresh install reaches the stub by its typed address. */
    private fun connect() {
        h.launch()
        tap("주소 직접 넣기")
        // The field takes the address without its scheme. The test later compares the stored
        // server with the full url.
        type("서버 주소", h.url.removePrefix("http://"))
        tap("이 주소로 연결")
        h.waitText("● 서버 연결됨")
    }

    @Test fun typedAddressFindsTheServerOrSaysNothingAnswers() {
        h.launch()
        tap("주소 직접 넣기")
        type("서버 주소", "127.0.0.1:1")
        tap("이 주소로 연결")
        h.waitText("그 주소(http://127.0.0.1:1)에서 DRATENOR 서버가 답하지 않아요.")
        // Replaces the bad address rather than appending to it. The trailing slash checks that the
        // saved server equals url without one.
        compose.onNodeWithText("서버 주소").performTextReplacement(h.url.removePrefix("http://") + "/")
        tap("이 주소로 연결")
        h.waitText("● 서버 연결됨")
        h.waitText(h.url)
        assertEquals(h.url, h.app.prefs.server)
    }

    @Test fun signUpThenJoinWithAnInviteCode() {
        // Permissions come first so the setup screen does not come between connecting and the
        // sign-up form.
        h.grantAll(); connect()
        tap("회원가입")
        tap("[필수] 개인정보 수집·이용 동의", true); tap("[필수] 위치정보 수집·이용 동의", true)
        // With only the consents ticked, submitting must stop at the missing name.
        tap("가입하기", true)
        h.waitText("이름을 넣어 주세요.")
        type("이름", "한새봄"); tap("여자", true); type("전화번호", "010-1234-5678")
        type("아이디", "newbie1"); type("비밀번호", "pass1234"); type("비밀번호 한 번 더", "pass1234")
        tap("가입하기", true)
        h.waitText("한새봄님, 가입됐어요.")
        // onNode needs exactly one match, and the invite-code field is the only text input on this
        // screen.
        compose.onNode(hasSetTextAction()).performTextInput("HBL104")
        tap("연결하기")
        h.waitText("최용역님")
        h.waitText("용역원")
    }

    @Test fun idSignInReachesTheForemanHome() {
        h.grantAll(); connect()
        tap("이미 아이디가 있어요")
        type("아이디", "banjang"); type("비밀번호", "snow1234")
        tap("아이디로 로그인")
        h.waitText("현장 반장 · 북악산로 제설현장")
    }

    @Test fun inviteCodeAsksConsentThenReachesTheDriverHome() {
        h.grantAll(); connect()
        compose.onNode(hasSetTextAction()).performTextInput("HBD102")
        tap("초대코드로 시작하기")
        h.waitText("이기사님, 반가워요")
        tap("[필수] 개인정보 수집·이용 동의"); tap("[필수] 위치정보 수집·이용 동의")
        tap("동의하고 시작하기")
        h.waitText("기사 · 3호차 5톤")
    }

    @Test fun setupListsWhatIsMissingAndLetsTheUserOnOnceGranted() {
        h.session("HBL105"); h.launch()
        h.waitText("정확한 위치"); h.waitText("배터리 최적화에서 빼기"); h.waitText("알림")
        h.grantAll()
        tap("모두 허용하기")
        h.waitText("정용역님")
    }

    @Test fun languageSwitchTurnsScreenAndChannelsToEnglishAndBack() {
        h.grantAll(); h.session("HBD103"); h.launch()
        tap("영어로 바꾸기")
        h.waitText("Switch to Korean"); h.waitText("Home"); h.waitText("Driver · Vehicle 7")
        assertEquals("Emergency call-out", channel())
        tap("Switch to Korean")
        h.waitText("영어로 바꾸기"); h.waitText("기사 · 7호차")
        assertEquals("비상 소집", channel())
    }

    @Test fun signOutFromMoreEndsTheSessionOnBothSides() {
        // The token is kept so the server's rejection of it can be checked after sign-out.
        h.grantAll(); val token = h.session("HBF101").getString("token"); h.launch()
        tap("설정")
        h.waitText("한빛제설"); h.waitText("서버 ${h.url}")
        tap("로그아웃")
        h.waitText("로그아웃할까요?")
        // Two nodes now read 로그아웃: the settings entry and the dialog's confirm button. Index 1 is
        // taken as the confirm.
        compose.onAllNodesWithText("로그아웃")[1].performClick()
        h.waitText("초대코드로 시작하기")
        assertTrue(h.app.prefs.token.isEmpty() && h.app.prefs.meJson.isEmpty())
        // A 401 for the old token shows the sign-out also ended the session at the stub.
        assertEquals(401, h.call("GET", "/api/me", token).getInt("status"))
    }

    @Test fun storedSessionRestoresHomeAndARevokedOneAsksToSignInAgain() {
        h.grantAll(); h.session("HBD103")
        // The first scenario is kept so it can be closed before the session is revoked.
        val first = h.launch()
        h.waitText("박기사님")
        first.close()
        // Revoking while no activity runs means the next launch restores a token the server now
        // refuses. The app must end at the invite-code start with the token cleared.
        h.stub.revoke(103)
        h.launch()
        h.waitText("다시 로그인해 주세요.")
        h.waitText("초대코드로 시작하기")
        assertTrue(h.app.prefs.token.isEmpty())
    }
}
