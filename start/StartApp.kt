// The README's start command: runs the app as a phone would, under Robolectric (the device here), against the
// stand-in server of stubs/, then writes a picture of each screen to target/start/ and prints its texts.
package kr.dratenor.b2b

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kr.dratenor.b2b.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val h = Harness(compose, Integer.getInteger("port", 0))
        println("stand-in server: ${h.url}")
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            waitFor("주소 직접 넣기")
            screen(sc, "1-login")
            click("주소 직접 넣기")
            compose.onNode(hasSetTextAction() and hasText("서버 주소")).performTextInput(h.url.removePrefix("http://"))
            click("이 주소로 연결")
            waitFor("● 서버 연결됨")
            screen(sc, "2-server-found")
            val code = System.getProperty("code") ?: return
            compose.onNode(hasSetTextAction() and hasText("6자리")).performTextInput(code)
            click("초대코드로 시작하기")
            compose.waitUntil(20_000) { has("동의하고 시작하기") || has("시작하기 전에") || has("채팅") }
            if (has("동의하고 시작하기")) {
                click("[필수] 개인정보 수집·이용 동의"); click("[필수] 위치정보 수집·이용 동의")
                screen(sc, "3-consent")
                click("동의하고 시작하기")
            }
            compose.waitUntil(20_000) { has("시작하기 전에") || has("채팅") }
            screen(sc, "4-signed-in")
            if (has("시작하기 전에")) {
                // The person taps "허용" on each item; Robolectric's system grants what they allow.
                h.grantAll()
                sc.moveToState(Lifecycle.State.STARTED); sc.moveToState(Lifecycle.State.RESUMED)
                waitFor("채팅")
                h.liveService() // the device runs the service the app started: its live socket to the server
                waitFor("연결됨")
                screen(sc, "5-home")
            }
        }
        h.stop()
    }

    private fun has(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(20_000) { has(text) }
    private fun click(text: String) = compose.onAllNodesWithText(text, substring = true)[0].performClick()

    /** Writes the screen as a PNG and prints the texts on it. */
    private fun screen(sc: ActivityScenario<MainActivity>, name: String) {
        compose.waitForIdle()
        val file = File("target/start/$name.png").also { it.parentFile.mkdirs() }
        sc.onActivity { a ->
            val v = a.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val texts = compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { n -> n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } }
        println("== $name ($file)\n" + texts.joinToString("\n") { "  $it" })
    }
}
