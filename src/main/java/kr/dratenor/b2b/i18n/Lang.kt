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
