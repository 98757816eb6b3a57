package app.zenmerex.android.app

import androidx.compose.runtime.DisposableEffectResult

/** Tells the model the screen is gone when it leaves composition. */
class PM5ExperimentsDisposable(private val model: PM5ExperimentsModel) :
    DisposableEffectResult { override fun dispose() {
        // Runs whenever the effect that returned this result is disposed.
        model.onGone()
    }
}
