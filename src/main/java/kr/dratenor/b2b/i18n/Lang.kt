package kr.dratenor.b2b.i18n

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** 전역 언어 상태. */
object Lang {
    const val KO = "ko"
    const val EN = "en"

    private val state = mutableStateOf(KO)
    private var save: (String) -> Unit = {}
    private var changed: (String) -> Unit = {}

    val current: String get() = state.value
    val en: Boolean get() = state.value == EN

    fun init(saved: String, save: (String) -> Unit = {}, changed: (String) -> Unit = {}) {
        // Anything but "en" becomes Korean, and init never invokes the callbacks.
        state.value = if (saved == EN) EN else KO
        this.save = save
        this.changed = changed
    }

    fun set(lang: String) {
        val v = if (lang == EN) EN else KO
        // An unchanged language returns early, so callbacks fire only on real switches.
        if (v == state.value) return
        state.value = v
        save(v)
        changed(v)
    }

    fun toggle() = set(if (en) KO else EN)
}

/**
 * UI 한국어 → 현재 언어. 키=한국어 원문(평문/보간), 값=영어.
 * {0} {1}… 위치 인자로 치환. ko 모드는 사전 룩업 없이 원문 사용.
 */
fun t(ko: String, vararg args: Any?): String = Tr.t(Lang.current, ko, args)

/** 메뉴 제목 등 짧은 한국어를 컨텍스트로 구분해 다른 영어가 필요할 때: "메뉴제목|본문" 키 사용. */
fun tc(context: String, ko: String, vararg args: Any?): String = Tr.tc(Lang.current, context, ko, args)

/** 서버가 내려주는 한국어 텍스트를 표시 시점에 번역. */
fun tx(serverText: String): String = Tr.tx(Lang.current, serverText)
