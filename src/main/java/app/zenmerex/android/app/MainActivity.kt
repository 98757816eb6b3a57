/*
 * Hosts the Compose UI over an AppObjects view model that outlives re-creation, and picks dark or
 * light from the stored appearance setting. Launch intents and new intents feed two signals: a
 * flag asking the root to raise the session screen, and an invite token handed to the clubs model.
 */
package app.zenmerex.android.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.compose.foundation.isSystemInDarkTheme
import app.zenmerex.android.persistence.UserProfile
import app.zenmerex.android.sync.AppEnvironment
import app.zenmerex.android.ui.shared.AppThemeProvider

/** The launcher: the app's objects and its root screen. A tap on the session notification raises the session. */
class MainActivity : ComponentActivity() {
    private val objects: AppObjects by viewModels { viewModelFactory { initializer { AppObjects(application) } } }
    private val raiseSession = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        raiseSession.value = intent.raisesSession()
        // Only on a fresh start, so a re-created activity holding the same launch intent doesn't
        // redeem its invite again.
        if (savedInstanceState == null) objects.clubs.invite.value = intent.inviteToken()
        setContent {
            val dark = when (objects.settings.current.value.appearance) {
                UserProfile.Appearance.System -> isSystemInDarkTheme()
                UserProfile.Appearance.Light -> false
                UserProfile.Appearance.Dark -> true
            }
            AppThemeProvider(dark) {
                RootContent(objects, raiseSession)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only ever sets the flag. RootContent clears it after acting, and a new intent without
        // the extra leaves it as it is.
        if (intent.raisesSession()) raiseSession.value = true
        intent.inviteToken()?.let { objects.clubs.invite.value = it }
    }

    /** The token of an invite link, `<scheme>://invite/<token>`. */
    private fun Intent?.inviteToken() =
        this?.data?.takeIf { it.scheme == AppEnvironment.authCallbackScheme && it.host == "invite" }?.lastPathSegment

    /**
     * A missing intent or missing extra counts as false.
     */
    private fun Intent?.raisesSession() = this?.getBooleanExtra(SessionForegroundService.EXTRA_RAISE_SESSION, false) == true
}
