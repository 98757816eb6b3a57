package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Runs one admin call at a time off the click handler, keeping its busy flag and last failure. */
class AdminRunner(private val scope: CoroutineScope) {
    var busy by mutableStateOf(false)
        private set
    var failure by mutableStateOf<String?>(null)

    /** [onChanged] runs only after [operation] returns without throwing. */
    fun run(operation: suspend () -> Unit, onChanged: suspend () -> Unit = {}) {
        busy = true
        failure = null
        scope.launch {
            try {
                operation()
                onChanged()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failure = e.message ?: "Something went wrong. Try again."
            } finally {
                busy = false
            }
        }
    }
}

@Composable
fun rememberAdminRunner(): AdminRunner {
    val scope = rememberCoroutineScope()
    return remember(scope) { AdminRunner(scope) }
}

/** A progress bar while the runner works, and an alert naming what failed. */
@Composable
fun AdminRunnerChrome(runner: AdminRunner, title: String) {
    if (runner.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    runner.failure?.let { message ->
        ClubAlert(title.ifEmpty { "Couldn’t save" }, message, "OK", { runner.failure = null }, { runner.failure = null })
    }
}
