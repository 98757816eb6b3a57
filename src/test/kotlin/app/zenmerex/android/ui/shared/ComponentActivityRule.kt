/*
 * Wraps a compose rule in a RuleChain whose outer rule registers ComponentActivity with
 * Robolectric's package manager before each test. Because it is the outer rule, the registration
 * is done before the compose rule tries to launch that activity.
 */
package app.zenmerex.android.ui.shared

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf

/** createComposeRule() with its ComponentActivity made known to Robolectric (the app's manifest lacks it). */
fun composeRuleChain(compose: ComposeContentTestRule = createComposeRule()): RuleChain =
    RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<Context>()
            // addActivityIfNotPresent leaves an activity that is already known as it is, so
            // running this before every test adds it only once.
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(compose)
