package app.zenmerex.android.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.zenmerex.android.ble.PM5SampleRate
import app.zenmerex.android.domain.MetricDisplay
import app.zenmerex.android.persistence.UserProfile
import app.zenmerex.android.sync.AppEnvironment
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTabModelTest {
    @get:Rule
    val fresh = FreshStart()

    @Test
    fun settingsAreStoredAndReadBackByTheNextStart() {
        val application = ApplicationProvider.getApplicationContext<Application>()
        val first = AppObjects(application)
        val settings = first.settings
        settings.setVoiceEnabled(false)
        settings.setMetricDisplay(MetricDisplay.Kilometres)
        settings.setAppearance(UserProfile.Appearance.Dark)
        settings.setRowingAppearance(UserProfile.RowingAppearance.Dark)
        settings.setSampleRate(PM5SampleRate.QuarterSecond)
        settings.diagnostics.setEnabled(true)
        first.switchEnvironment(AppEnvironment.Production)

        val next = AppObjects(application)
        val read = next.settings.current.value
        assertEquals(
            listOf(false, MetricDisplay.Kilometres, UserProfile.Appearance.Dark, UserProfile.RowingAppearance.Dark,
                PM5SampleRate.QuarterSecond, DiagnosticsUploader.State.On, AppEnvironment.Production),
            listOf(read.voiceEnabled, read.metricDisplay, read.appearance, read.rowingAppearance, read.sampleRate, read.diagnostics, read.environment),
        )
        assertEquals(AppEnvironment.Production, next.realm.value.environment)
    }
}
