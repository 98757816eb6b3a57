package app.zenmerex.android.app

import androidx.compose.runtime.DisposableEffectResult

/** Tells the model the screen is gone when it leaves composition. */
class PM5TestWalkDisposable(private val model: PM5TestWalkModel) : DisposableEffectResult {
    override fun dispose() {
        // Runs each time the owning effect is disposed, not only once.
        model.onGone()
    }
}
