/*
 * Translates Korean UI and server text into English using a dictionary keyed by the Korean source.
 * t and tc look up a key, fall back to the Korean text, and then fill {N} slots from args. tx
 * tries an exact match first, then slot-bearing keys that patterns compiles into anchored regexes,
 * ordered most specific first.
 */
package kr.dratenor.b2b.i18n

/**
 * 순수 번역 엔진.
 * 키는 한국어 원문 그대로, {0} {1}… 슬롯/정규식 패턴/컨텍스트 키를 지원.
 */
object Tr {
    private val SLOT = Regex("""\{(\d+)\}""")
    private val HANGUL = Regex("""[가-힣]""")

    fun fill(s: String, args: Array<out Any?>): String =
        if (args.isEmpty()) s else SLOT.replace(s) { m ->
            val i = m.groupValues[1].toInt()
            // A slot index with no matching argument stays as the literal "{N}", and a null
            // argument becomes an empty string.
            if (i < args.size) args[i]?.toString() ?: "" else m.value
        }

    /** 값이 비었으면 null(=미번역) 취급해 원문으로 폴백. */
    private fun lookup(dict: Map<String, String>, key: String): String? =
        dict[key]?.takeIf { it.isNotBlank() }

    fun t(lang: String, ko: String, args: Array<out Any?>, dict: Map<String, String> = En.map): String {
        val base = if (lang == "en") lookup(dict, ko) ?: ko else ko
        return fill(base, args)
    }

    fun tc(lang: String, context: String, ko: String, args: Array<out Any?>, dict: Map<String, String> = En.map): String {
        // The "context|ko" key takes precedence over the plain key, so "메뉴|보기" is tried before
        // "보기".
        val base = if (lang != "en") ko else lookup(dict, "$context|$ko") ?: lookup(dict, ko) ?: ko
        return fill(base, args)
    }

    class Pattern(val regex: Regex, val slots: List<Int>, val en: String, val weight: Int)

    /** {N} 슬롯을 포함한 사전 키를 역변환 정규식으로 미리 컴파일 (동적 문구 패턴 매칭용). */
    fun patterns(dict: Map<String, String>): List<Pattern> = dict.mapNotNull { (k, v) ->
        if (!SLOT.containsMatchIn(k) || v.isBlank()) return@mapNotNull null
        /**
         * The weight is the length of the static text: longer static text sorts first, and ties go
         * to the pattern with more slots.
         */
        val fixed = k.replace(SLOT, "")
        if (!HANGUL.containsMatchIn(fixed)) return@mapNotNull null  // 슬롯 뺀 정적부에 한글 없으면 패턴 아님
        val slots = mutableListOf<Int>()
        val sb = StringBuilder("^")
        var last = 0
        for (m in SLOT.findAll(k)) {
            if (m.range.first > last) sb.append(Regex.escape(k.substring(last, m.range.first)))
            // The lazy capture lets the following literal text bound each slot; slots records
            // which argument index each group holds.
            sb.append("(.+?)")
            slots.add(m.groupValues[1].toInt())
            last = m.range.last + 1
        }
        if (last < k.length) sb.append(Regex.escape(k.substring(last)))
        sb.append("$")
        // 가중치 = 슬롯을 뺀 정적부 길이
        Pattern(Regex(sb.toString()), slots, v, fixed.length)
    }.sortedWith(compareByDescending<Pattern> { it.weight }.thenByDescending { it.slots.size })

    /** 서버 메시지 번역 — 정확 매칭 → 패턴 매칭(가장 구체적인 것 우선) → 원문. */
    fun tx(lang: String, s: String, dict: Map<String, String> = En.map, pats: List<Pattern>? = null): String {
        if (lang != "en" || s.isBlank()) return s
        lookup(dict, s)?.let { return it }
        val plist = pats ?: if (dict === En.map) enPatterns else patterns(dict)
        for (p in plist) {
            val m = p.regex.matchEntire(s) ?: continue
            return SLOT.replace(p.en) { r ->
                val idx = r.groupValues[1].toInt()
                // This is the group position for slot idx; a slot that appears in the English text
                // but not in the key stays literal.
                val g = p.slots.indexOf(idx)
                if (g < 0) r.value else {
                    val captured = m.groupValues[g + 1]
                    // A captured fragment is itself translated when it exactly matches a
                    // dictionary key.
                    lookup(dict, captured) ?: captured
                }
            }
        }
        return s
    }

    /**
     * The patterns are compiled once, on the first tx call that uses En.map without supplied pats.
     */
    private val enPatterns: List<Pattern> by lazy { patterns(En.map) }
}
