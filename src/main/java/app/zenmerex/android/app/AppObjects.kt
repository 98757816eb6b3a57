package app.zenmerex.android.app

import android.app.Application
import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.zenmerex.android.sync.AppEnvironment
import app.zenmerex.android.stubs.pm5.PM5StandIn
import app.zenmerex.android.ui.connect.DeviceRadios
import app.zenmerex.android.ui.live.LiveSessionState
import kotlinx.coroutines.launch

/** The app's real objects, kept across the activity's re-creation (e.g. a forced landscape). */
class AppObjects(private val application: Application) : ViewModel() {
    private val prefs = application.getSharedPreferences(SettingsTabModel.FILE, Context.MODE_PRIVATE)
    val realm = mutableStateOf(open(SettingsTabModel.storedEnvironment(prefs), SettingsTabModel.storedMemberToken(prefs)))
    val settings = SettingsTabModel(prefs, DiagnosticsUploader(prefs)) { realm.value }
    private val signedIn = { settings.current.value.memberToken != null }
    val history = HistoryTabModel { realm.value }
    val workouts = WorkoutsTabModel({ realm.value }, signedIn)
    val benchmarks = BenchmarksTabModel { realm.value }
    val clubs = ClubsTabModel({ realm.value }, signedIn)
    private val pm5 = PM5StandIn()
    val radios = DeviceRadios(pm5)
    val session = SessionModel(application, radios, settings, benchmarks, { realm.value }, viewModelScope)

    init {
        viewModelScope.launch { collectSessionForeground(session, application) }
        // The stand-in erg rows for as long as a session runs.
        viewModelScope.launch {
            session.state.collect { if (it.phase == LiveSessionState.Phase.Active) pm5.start(viewModelScope) else pm5.stop() }
        }
    }

    /** Signs in (or out, with null) and reopens the realm for that member. */
    fun signIn(memberToken: String?) {
        settings.setMemberToken(memberToken)
        realm.value = open(realm.value.environment, memberToken)
    }

    /** Points the app at [environment]'s backend and its own local store. */
    fun switchEnvironment(environment: AppEnvironment) {
        settings.setEnvironment(environment)
        realm.value = open(environment, settings.current.value.memberToken)
        settings.publish()
    }

    private fun open(environment: AppEnvironment, memberToken: String?) =
        RealmScope.open(application.filesDir, environment, memberToken)
}
