package app.zenmerex.android.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.zenmerex.android.stubs.backend.BackendStandIn
import app.zenmerex.android.sync.AppEnvironment
import org.junit.rules.ExternalResource

/** A first start: no stored settings, and the backend setting pointed at the stand-in on a free loopback port. */
class FreshStart : ExternalResource() {
    private val backend = BackendStandIn()

    override fun before() {
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences(SettingsTabModel.FILE, Context.MODE_PRIVATE)
            .edit().clear().commit()
        System.setProperty(AppEnvironment.BACKEND_URL_PROPERTY, backend.start())
    }

    override fun after() {
        backend.stop()
        System.clearProperty(AppEnvironment.BACKEND_URL_PROPERTY)
    }
}
