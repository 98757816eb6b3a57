package app.zenmerex.android.app

import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Whether the PM5 log may be sent with problem reports; the choice is kept in the settings. */
class DiagnosticsUploader(private val prefs: SharedPreferences) {
    enum class State { Undecided, Off, On }

    private val mutableState = MutableStateFlow(read())
    val state: StateFlow<State> = mutableState.asStateFlow()

    fun setEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY, enabled).apply()
        mutableState.value = read()
    }

    private fun read(): State = when {
        !prefs.contains(KEY) -> State.Undecided
        prefs.getBoolean(KEY, false) -> State.On
        else -> State.Off
    }

    private companion object {
        const val KEY = "diagnostics_upload"
    }
}
