package app.zenmerex.android.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.IntensityRampView

import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Radio
import com.composables.icons.lucide.Wrench

/**
 * Composable lambda singletons for the onboarding screen, including the per-page
 * dispatch lambda for the pager. Defining them once keeps a stable instance identity
 * across recompositions.
 */
internal object OnboardingViewSingletons {

    /** Per-page content dispatch (page index → card composable). */
    val pagerContent: @Composable (PagerScope.(Int) -> Unit) = { page ->
        when (page) {
            // Pages 0–3 map one to one. Any other index, including 4 and anything beyond the
            // pager's range, falls to LogbookCard, so a new page needs its own branch above the
            // else or it will render the logbook card.
            0 -> WelcomeCard()
            1 -> BluetoothCard()
            DIAGNOSTICS_PAGE -> DiagnosticsCard()
            3 -> BenchmarkCard()
            else -> LogbookCard()
        }
    }

    /** Intensity ramp sized for onboarding. */
    val intensityRampLambda: @Composable () -> Unit = {
        IntensityRampView(
            Modifier.padding(horizontal = AppTheme.Spacing.xl),
            AppTheme.Control.onboardingRamp,
            AppTheme.Radius.sm,
        )
    }

    val radioGlyphLambda: @Composable () -> Unit = { Glyph(Lucide.Radio) }
    val wrenchGlyphLambda: @Composable () -> Unit = { Glyph(Lucide.Wrench) }

    val twoBarColumnLambda: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(horizontal = AppTheme.Spacing.xl),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.md),
            horizontalAlignment = Alignment.Start,
        ) {
            // Bars stack top to bottom in this order, both start-aligned, with the 5000 m bar
            // listed first.
            TwoBar("5000 m", "the real thing", AppTheme.Palette.bandOrange)
            TwoBar("500 m", "the shortcut", AppTheme.Palette.bandRed)
        }
    }

    val logbookFlowLambda: @Composable () -> Unit = { LogbookFlow() }

    /**
     * Only the ZenmeRex chip is marked selected; the Concept2 Logbook chip is shown unselected
     * beside it.
     */
    val zenmeRexChipLambda: @Composable () -> Unit = { Chip("ZenmeRex", filled = true) }
    val logbookChipLambda: @Composable () -> Unit = { Chip("Concept2 Logbook", filled = false) }
}
