package kr.dratenor.b2b.data

// 서버 접속 URL 검증·정규화 순수 로직.

/**
 * 스킴이 없으면 localhost·.local·포트 지정 주소 등은 http://, 나머지는 https://를 붙인다.
 * 결과는 소문자 스킴과 호스트(포트 포함)만 남기고 경로·쿼리는 버린다.
 */
fun normalizeServer(raw: String): String {
    var s = raw.trim().replace(" ", "")
    if (!Regex("^https?://", RegexOption.IGNORE_CASE).containsMatchIn(s)) {
        val authority = s.substringBefore('/')
        val host = authority.substringBefore(':')
        val plain = host == "localhost" || host.endsWith(".local") ||
            authority.contains(':') || Regex("").matches(host)
        s = (if (plain) "http://" else "https://") + s
    }
    val m = Regex("^(https?)://([^/?#]+)", RegexOption.IGNORE_CASE).find(s) ?: return s
    return m.groupValues[1].lowercase() + "://" + m.groupValues[2].lowercase()
}

/**
 * *.local(mDNS), 대괄호 IPv6 주소(접두사로 판정), 사설·링크로컬 IPv4
 * (10·172.16–31·192.168·169.254)인지 판정한다.
 */
fun isPrivateLan(url: String): Boolean {
    val host = Regex("^https?://(\\[[^\\]]+\\]|[^/:?#]+)", RegexOption.IGNORE_CASE)
        .find(url.trim())?.groupValues?.get(1)?.lowercase() ?: return false
    if (host.endsWith(".local")) return true
    if (host.startsWith("[")) {
        val h = host.trim(*charArrayOf())
        return h.startsWith("") || h.startsWith("") || h.startsWith("") ||
            h.startsWith("") || h.startsWith("") || h.startsWith("")
    }
    val p = host.split(*charArrayOf()).map { it.toIntOrNull() ?: return false }
    if (p.size != 4 || p.any { it !in 0..255 }) return false
    return p[0] == 10 ||
        (p[0] == 172 && p[1] in 16..31) ||
        (p[0] == 192 && p[1] == 168) ||
        (p[0] == 169 && p[1] == 254)
}
