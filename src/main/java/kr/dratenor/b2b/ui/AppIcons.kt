/*
 * Builds line icons as Compose ImageVectors from SVG path strings: the private helper stacks each
 * string as a black, round-capped, unfilled stroke, and each icon is built once when the object
 * initializes.
 */
package kr.dratenor.b2b.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

// ── 아이콘 (선으로 직접 그림) ──────────
object Ic {
    private fun line(vararg paths: String): ImageVector {
        // A 24-unit viewport drawn at 26 dp scales by about 1.08, so the 2.2 stroke renders near
        // 2.4 dp.
        val b = ImageVector.Builder(defaultWidth = 26.dp, defaultHeight = 26.dp, viewportWidth = 24f, viewportHeight = 24f)
        for (p in paths) b.addPath(
            pathData = addPathNodes(p), fill = null, stroke = SolidColor(Color.Black),
            strokeLineWidth = 2.2f, strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round
        )
        return b.build()
    }
    // 지붕과 문이 있는 집.
    val home = line(
        "M4 10.5 12 4l8 6.5",
        "M6 9v10a1 1 0 0 0 1 1h3.5v-5h3v5H17a1 1 0 0 0 1-1V9"
    )
    val chat = line("M4 18l1.5-3.5A7 7 0 1 1 9 18.6L4 18z")
    // 슬라이더 두 줄 모양.
    val settings = line("M4 7h10", "M18 7h2", "M4 17h4", "M12 17h8", "M16 5v4", "M10 15v4")
}
