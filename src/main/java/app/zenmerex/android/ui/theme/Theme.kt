package app.zenmerex.android.ui.theme

import android.os.Build
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext

/** A named brand appearance: the main [tint] and the [closeTint] paired with it. */
data class Appearance(val name: String, val tint: Color, val closeTint: Color)

/** Material colour schemes built from one appearance, with label colours that contrast with it. */
object ZenmerexTheme {
    private fun labelOn(colour: Color): Color = if (colour.luminance() > 0.5f) Color.Black else Color.White

    /** The dark scheme for [appearance]; the device's dynamic colours only where it supports them. */
    @Composable
    fun darkScheme(dynamicColourSupported: Boolean, appearance: Appearance): ColorScheme {
        val base = if (dynamicColourSupported && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            dynamicDarkColorScheme(LocalContext.current)
        } else {
            darkColorScheme()
        }
        return base.copy(
            primary = appearance.tint,
            onPrimary = labelOn(appearance.tint),
            tertiary = appearance.closeTint,
            onTertiary = labelOn(appearance.closeTint),
        )
    }
}
