/*
 * Keeps the app's colors as named, fully opaque Compose Color constants in one singleton, grouped
 * into brand, text, neutral and status shades, with pale Soft fills paired with the stronger
 * tones.
 */
package kr.dratenor.b2b.ui

import androidx.compose.ui.graphics.Color

// 색도 필요하면 여기만 고치면 된다.
object C {
    /**
     * Each literal is ARGB: the leading FF is full opacity and the remaining six digits are RGB.
     */
    val brand = Color(0xFF3182F6)
    val brandDark = Color(0xFF1B64DA)
    val ink = Color(0xFF191F28)
    val ink2 = Color(0xFF333D4B)
    val sub = Color(0xFF4E5968)
    val muted = Color(0xFF6B7684)
    val line = Color(0xFFE5E8EB)
    val bg = Color(0xFFF2F4F6)
    val ok = Color(0xFF0B8A4F)
    val okFill = Color(0xFF12A05C)
    val okSoft = Color(0xFFE3F6EC)
    val warn = Color(0xFFB25A00)
    val warnSoft = Color(0xFFFFF2DF)
    val bad = Color(0xFFE42939)
    val badFill = Color(0xFFF04452)
    val badSoft = Color(0xFFFFEBEE)
    val soft = Color(0xFFE8F3FF)
    val weak = Color(0xFFF2F4F6)
    val dark = Color(0xFF191F28)
    val kakao = Color(0xFFFEE500)   // 카카오 브랜드
    val chatBg = Color(0xFFBACEE0)  // 채팅 배경
}
