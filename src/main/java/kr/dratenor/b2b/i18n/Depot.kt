package kr.dratenor.b2b.i18n

/** 창고 표시명은 한국어가 정본. 영어 모드 문구를 한국어로 되돌려 서버 호출. */
object Depot {
    fun toServer(place: String): String {
        val p = place.trim()
        // Maps the English depot label back to the Korean canonical name.
        return if (p == Tr.t("en", "차고지", emptyArray())) "차고지" else p
    }
}
