package app.zenmerex.android.app

import androidx.compose.runtime.DisposableEffectResult

/** Nothing to undo when the landscape status bar leaves composition. */
class LandscapeStatusBarDisposable : DisposableEffectResult { override fun dispose() {
    }
}
