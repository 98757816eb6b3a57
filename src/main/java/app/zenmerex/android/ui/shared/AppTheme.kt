package app.zenmerex.android.ui.shared

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** True while the app draws in dark mode; the palette follows it. */
val LocalIsDark: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/** The colour text and icons take when their caller names none. */
val LocalInk: ProvidableCompositionLocal<Color> = compositionLocalOf { Color.Unspecified }

/** The design tokens. Palette colours follow [LocalIsDark]; every other group is a plain value. */
object AppTheme {
    object Palette {
        @Composable @ReadOnlyComposable
        private fun tone(light: Long, dark: Long): Color = Color(if (LocalIsDark.current) dark else light)

        val accent: Color @Composable @ReadOnlyComposable get() = tone(0xFF007AFF, 0xFF0A84FF)
        val background: Color @Composable @ReadOnlyComposable get() = tone(0xFFF2F2F7, 0xFF000000)
        val bandHighlight: Color @Composable @ReadOnlyComposable get() = tone(0x59FFFFFF, 0x40FFFFFF)
        val bandLime: Color @Composable @ReadOnlyComposable get() = tone(0xFF9BD23C, 0xFFB0E55A)
        val bandOrange: Color @Composable @ReadOnlyComposable get() = tone(0xFFFF9500, 0xFFFF9F0A)
        val bandRed: Color @Composable @ReadOnlyComposable get() = tone(0xFFFF3B30, 0xFFFF453A)
        val card: Color @Composable @ReadOnlyComposable get() = tone(0xFFFFFFFF, 0xFF1C1C1E)
        val containerBorder: Color @Composable @ReadOnlyComposable get() = tone(0x1F000000, 0x29FFFFFF)
        val danger: Color @Composable @ReadOnlyComposable get() = tone(0xFFFF3B30, 0xFFFF453A)
        val dockBackground: Color @Composable @ReadOnlyComposable get() = tone(0xFFE5E5EA, 0xFF2C2C2E)
        val error: Color @Composable @ReadOnlyComposable get() = tone(0xFFD70015, 0xFFFF6961)
        val go: Color @Composable @ReadOnlyComposable get() = tone(0xFF34C759, 0xFF30D158)
        val hairline: Color @Composable @ReadOnlyComposable get() = tone(0xFFC6C6C8, 0xFF38383A)
        val hairlineWash: Color @Composable @ReadOnlyComposable get() = tone(0x0F000000, 0x14FFFFFF)
        val ink: Color @Composable @ReadOnlyComposable get() = tone(0xFF000000, 0xFFFFFFFF)
        val inkFaint: Color @Composable @ReadOnlyComposable get() = tone(0x4D000000, 0x4DFFFFFF)
        val inkMuted: Color @Composable @ReadOnlyComposable get() = tone(0x99000000, 0x99FFFFFF)
        val labelTertiary: Color @Composable @ReadOnlyComposable get() = tone(0x4D3C3C43, 0x4DEBEBF5)
        val onAccent: Color @Composable @ReadOnlyComposable get() = tone(0xFFFFFFFF, 0xFFFFFFFF)
        val separator: Color @Composable @ReadOnlyComposable get() = tone(0x4A3C3C43, 0x99545458)
        val success: Color @Composable @ReadOnlyComposable get() = tone(0xFF248A3D, 0xFF30D158)
        val surface: Color @Composable @ReadOnlyComposable get() = tone(0xFFFFFFFF, 0xFF1C1C1E)
        val textPrimary: Color @Composable @ReadOnlyComposable get() = tone(0xFF000000, 0xFFFFFFFF)
        val textSecondary: Color @Composable @ReadOnlyComposable get() = tone(0x993C3C43, 0x99EBEBF5)
        val textTertiary: Color @Composable @ReadOnlyComposable get() = tone(0x663C3C43, 0x66EBEBF5)
        val track: Color @Composable @ReadOnlyComposable get() = tone(0xFFE5E5EA, 0xFF3A3A3C)
        val warning: Color @Composable @ReadOnlyComposable get() = tone(0xFFC93400, 0xFFFF9F0A)
    }

    object Spacing {
        val hairline: Dp = 1.dp
        val micro: Dp = 2.dp
        val tight: Dp = 3.dp
        val xs: Dp = 4.dp
        val sm: Dp = 8.dp
        val smPlus: Dp = 12.dp
        val md: Dp = 16.dp
        val lg: Dp = 24.dp
        val xl: Dp = 32.dp
    }

    object Typography {
        val body = TextStyle(fontSize = 17.sp, lineHeight = 22.sp)
        val capsLabel = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.6.sp)
        val caption = TextStyle(fontSize = 12.sp, lineHeight = 16.sp)
        val caption2 = TextStyle(fontSize = 11.sp, lineHeight = 13.sp)
        val footnote = TextStyle(fontSize = 13.sp, lineHeight = 18.sp)
        val headline = TextStyle(fontSize = 17.sp, lineHeight = 22.sp, fontWeight = FontWeight.SemiBold)
        val largeTitle = TextStyle(fontSize = 34.sp, lineHeight = 41.sp, fontWeight = FontWeight.Bold)
        val metricLabel = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFeatureSettings = "tnum")
        val pageTitle = TextStyle(fontSize = 28.sp, lineHeight = 34.sp, fontWeight = FontWeight.Bold)
        val subheadline = TextStyle(fontSize = 15.sp, lineHeight = 20.sp)
        val title2 = TextStyle(fontSize = 22.sp, lineHeight = 28.sp)
    }

    object Radius {
        val sm: Dp = 6.dp
        val md: Dp = 10.dp
        val lg: Dp = 14.dp
        val panel: Dp = 16.dp
    }

    object ControlHeight {
        val sm: Dp = 28.dp
        val md: Dp = 36.dp
        val tap: Dp = 44.dp
        val lg: Dp = 50.dp
    }

    object Control {
        val actionRowHeight: Dp = 44.dp
        val clubPlaceColumn: Dp = 28.dp
        val logRowHeight: Dp = 18.dp
        val numberBadge: Dp = 22.dp
        val numberBadgeRing: Dp = 1.5.dp
        val onboardingDot: Dp = 8.dp
        val onboardingDotActive: Dp = 22.dp
        val onboardingGlyph: Dp = 96.dp
        val onboardingIllustration: Dp = 200.dp
        val onboardingRamp: Dp = 72.dp
        val swatchRing: Dp = 2.dp
        val swatchRingOutset: Dp = 3.dp
        val topListMeters: Dp = 64.dp
        val topListTime: Dp = 56.dp
        val topListWatts: Dp = 48.dp
        val turnoutPipHeight: Dp = 6.dp
        val turnoutPipWidth: Dp = 10.dp
        const val disabledOpacity: Float = 0.4f
        const val meWash: Float = 0.18f
        const val onboardingGlyphWash: Float = 0.12f
        const val onboardingSkipDim: Float = 0.7f
    }

    object Bar {
        val channelRadius: Dp = 8.dp
        val segmentRadius: Dp = 5.dp
        val gap: Dp = 1.dp
        val height: Dp = 22.dp
        val inset: Dp = 2.dp
    }

    object Elevation {
        const val surfaceOpacity: Float = 0.08f
        val surfaceRadius: Dp = 8.dp
        val surfaceY: Dp = 2.dp
    }

    object Shape {
        fun continuous(radius: Dp): androidx.compose.ui.graphics.Shape = RoundedCornerShape(radius)
    }

    object TypeScale {
        const val accessibility1: Float = 1.6f
    }
}

/** The app's theme: provides dark mode, the default ink and a Material scheme built on the accent. */
@Composable
fun AppThemeProvider(dark: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalIsDark provides dark) {
        val accent = AppTheme.Palette.accent
        val scheme = if (dark) darkColorScheme(primary = accent) else lightColorScheme(primary = accent)
        MaterialTheme(colorScheme = scheme) {
            CompositionLocalProvider(LocalInk provides AppTheme.Palette.textPrimary, content = content)
        }
    }
}
