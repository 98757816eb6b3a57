/*
 * Holds five composable lambdas with empty bodies, so passing any of them into a content slot
 * draws nothing.
 */
package app.zenmerex.android.ui.shared

import androidx.compose.runtime.Composable

object RootTabViewComposables {
    val lambda116: @Composable () -> Unit = {
    }

    val lambda118: @Composable () -> Unit = {
    }

    val lambda115: @Composable () -> Unit = {
    }

    val lambda117: @Composable () -> Unit = {
    }

    val lambda119: @Composable () -> Unit = {
    }
}
