/*
 * Lays out a first-run pager of five onboarding pages, with a top Skip link, page dots and a
 * bottom button stack whose labels and actions depend on the current page. The pager state's
 * current page drives all of these: Skip visibility, which dot is widened, the primary title from
 * primaryTitle, and which extra buttons appear. Button taps first report the user's choice to the
 * caller's callbacks and then animate one page on. Skip and the final page's buttons call back
 * without scrolling. Each page is a Card holding text and an illustration built from Glyph,
 * TwoBar, Zone and Chip.
 */
package app.zenmerex.android.ui.onboarding

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.appGround

import com.composables.icons.lucide.ArrowDown
import com.composables.icons.lucide.Bluetooth
import com.composables.icons.lucide.FileText
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Timer

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * First-run onboarding: a five-page deck, each page an illustration, a bold title, a body and
 * an optional note. Skip is only shown before the final page. The final page offers creating
 * an account, or skipping that for later.
 */
@Composable
fun OnboardingView(
    modifier: Modifier = Modifier,
    startPage: Int = 0,
    onRequestBluetooth: () -> Unit = {},
    onDiagnostics: (Boolean) -> Unit = {},
    onCreateAccount: () -> Unit = {},
    onFinish: () -> Unit = {},
) {
    // The count of 5 must match the five branches of the page switch, the loop in Dots, and the
    // index constants below. startPage is read only when the state is first remembered, so later
    // changes to it do not move the pager.
    val pager = rememberPagerState(initialPage = startPage, pageCount = { 5 })
    val scope = rememberCoroutineScope()
    // Reading currentPage here makes the whole view recompose when it changes. It follows the page
    // nearest the snap position, so it can flip partway through a swipe.
    val page = pager.currentPage

    // This captures the page of the composition it was defined in. The target is clamped, so on
    // page 4, 4 + 1 = 5 is coerced to 4 and no scroll past the end is requested. The returned Job
    // is not used by callers.
    fun next(): Job = scope.launch { pager.animateScrollToPage((page + 1).coerceAtMost(LAST_PAGE)) }

    Column(modifier = modifier.fillMaxSize().appGround()) {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = AppTheme.ControlHeight.tap)
                .padding(horizontal = AppTheme.Spacing.md),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Skip is hidden on the final page, where the dimmed ghost button below takes its
            // place. Tapping Skip calls onFinish directly, without visiting the remaining pages.
            if (page != LAST_PAGE) {
                Box(
                    modifier = Modifier
                        .heightIn(min = AppTheme.ControlHeight.tap)
                        .clickable(role = Role.Button, onClick = onFinish)
                        .padding(horizontal = AppTheme.Spacing.xs),
                    contentAlignment = Alignment.Center,
                ) {
                    AppText("Skip", style = AppTheme.Typography.body.copy(fontWeight = FontWeight.SemiBold), color = AppTheme.Palette.accent)
                }
            }
        }

        // The pager calls this lambda with each page index it lays out, which is not only the
        // current one. An index outside 0 to 4 matches no branch and would draw nothing.
        HorizontalPager(state = pager, modifier = Modifier.weight(1f)) { p ->
            when (p) {
                0 -> WelcomeCard()
                1 -> BluetoothCard()
                DIAGNOSTICS_PAGE -> DiagnosticsCard()
                3 -> BenchmarkCard()
                LAST_PAGE -> LogbookCard()
            }
        }

        // The dots use the same currentPage as the buttons, so they can switch before a swipe has
        // settled.
        Dots(page, modifier = Modifier.align(Alignment.CenterHorizontally).padding(bottom = AppTheme.Spacing.md))

        Column(
            modifier = Modifier.padding(horizontal = AppTheme.Spacing.md).padding(bottom = AppTheme.Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        ) {
            // The lambda is remembered, but page is one of its keys. A new lambda, and a new next,
            // is built whenever the page changes. Without that key, taps would scroll relative to
            // a stale page.
            val primary: () -> Unit = remember(page, onRequestBluetooth, onDiagnostics, onCreateAccount, scope, pager){
                {
                    when (page) {
                        // The callback runs before the scroll is launched, so the caller sees the
                        // permission or diagnostics choice while this page is still current.
                        1 -> { onRequestBluetooth(); next() }
                        DIAGNOSTICS_PAGE -> { onDiagnostics(true); next() }
                        // The final page only calls onCreateAccount; it neither scrolls nor calls
                        // onFinish.
                        LAST_PAGE -> onCreateAccount()
                        else -> next()
                    }
                }
            }
            // primaryTitle is given the same page as the action above, so the label and the action
            // always describe the same page.
            AppButton(primaryTitle(page), onClick = primary, variant = ButtonVariant.Primary, fullWidth = true)
            if (page == DIAGNOSTICS_PAGE) {
                // Like the primary action, this reports the choice before advancing. On page 2 it
                // passes false where the primary passes true, so both buttons move on to page 3.
                val onNotNow: () -> Unit = remember(onDiagnostics, scope, pager, page){
                    {
                        onDiagnostics(false); next()
                    }
                }
                AppButton("Not now", variant = ButtonVariant.Ghost, onClick = onNotNow, fullWidth = true)
            }
            // Finishing without an account uses the same onFinish as Skip, dimmed with alpha.
            if (page == LAST_PAGE) {
                AppButton(
                    "Skip, create account later",
                    onClick = onFinish,
                    modifier = Modifier.alpha(AppTheme.Control.onboardingSkipDim),
                    variant = ButtonVariant.Ghost,
                    fullWidth = true,
                )
            }
        }
    }
}

/**
 * Page indices shared by the view and primaryTitle. Pages 0, 1 and 3 appear as bare literals, so
 * reordering pages means changing both the constants and those literals.
 */
internal const val DIAGNOSTICS_PAGE = 2
internal const val LAST_PAGE = 4


/**
 * Maps a page index to the primary button label. For example, primaryTitle(2) gives "Send logs".
 * Pages 0 and 3, and any out-of-range index, fall through to "Next".
 */
fun primaryTitle(page: Int) : String {
    return when (page) {
        1 -> "Allow Bluetooth"
        DIAGNOSTICS_PAGE -> "Send logs"
        LAST_PAGE -> "Create an ZenmeRex account"
        else -> "Next"
    }
}

/**
 * Draws one indicator per page. Only the width animates; the height stays at onboardingDot.
 */
@Composable
private fun Dots(page: Int, modifier: Modifier) {
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs), verticalAlignment = Alignment.Top) {
        for (i in 0 until 5) {
            // The loop always runs five times in the same order, so each dot keeps its own
            // animation state across recompositions. CircleShape rounds the ends, so a wider box
            // becomes a pill.
            val width by animateDpAsState(if (i == page) AppTheme.Control.onboardingDotActive else AppTheme.Control.onboardingDot, label = "dot")
            Box(
                modifier = Modifier.size(width, AppTheme.Control.onboardingDot).clip(CircleShape).background(if (i == page) AppTheme.Palette.accent else AppTheme.Palette.separator),
            )
        }
    }
}

/**
 * Page 0 content, shown with a timer glyph.
 */
@Composable
internal fun WelcomeCard() = Card(
    illustration = { Glyph(Lucide.Timer) },
    title = "Welcome to the world of ZenmeRex.",
    body = "ZenmeRex runs interval workouts on your Concept2 erg. You can create your own, or use the ones from ZenmeRex — including fun, random ones adapted to you. You can also join ZenmeRex clubs for more workouts, and to fight for the top of the leaderboards.",
    note = "Workouts can be built with fixed effort targets, or dynamic ones that adapt to your 5000 m best.",
)

/**
 * Page 1 content, paired with the "Allow Bluetooth" primary action.
 */
@Composable
internal fun BluetoothCard() = Card(
    illustration = { Glyph(Lucide.Bluetooth) },
    title = "Turn on Bluetooth.",
    body = "ZenmeRex connects to your Concept2 monitor over Bluetooth — and to a heart-rate strap, if you row with one. Allow it now; nothing is scanned until you pair.",
    note = "You pair with your erg later, from the Erg tab, next time you’re on one.",
)

/**
 * Page 2 content. It has no note, so Card omits the note line.
 */
@Composable
internal fun DiagnosticsCard() = Card(
    illustration = { Glyph(Lucide.FileText) },
    title = "Help us fix problems with your erg.",
    body = "When a workout won’t load or the connection drops, the app’s log of what it said to your PM5 is how we find out why. Send it to us automatically?",
)

/**
 * Page 3 content. Its illustration is two TwoBar rows instead of a Glyph.
 */
@Composable
internal fun BenchmarkCard() = Card(
    illustration = {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        ) {
            // Both bars fill the full width. They differ only in label, tag and colour.
            TwoBar("Dynamic", "+4 s on 5 km pace", AppTheme.Palette.accent)
            TwoBar("Fixed", "2:00 /500 m", AppTheme.Palette.textTertiary)
        }
    },
    title = "Your 5 km sets the pace.",
    body = "A flat-out 5000 m is the benchmark you measure yourself against. A dynamic target in ZenmeRex is based on your 5 km benchmark — it reads “+4 s on 5 km pace”, so the same workout asks the same effort of you whatever shape you’re in. If you want to get going quickly, a 500 m test can be rowed instead, and estimated up to a 5 km time.",
    note = "You’ll find both tests among the ZenmeRex workouts.",
)

/**
 * Page 4 content, with the LogbookFlow diagram as its illustration.
 */
@Composable
internal fun LogbookCard() = Card(
    illustration = { LogbookFlow() },
    title = "Results that travel.",
    body = "Two separate things, both optional. An ZenmeRex account — just an email address — backs up your sessions and syncs them across devices. Connecting your Concept2 Logbook afterwards pushes every session there on its own, and the Logbook forwards on to e.g. Garmin Connect or Strava. No watch needed — your power, pace and every metric arrive anyway.",
    note = "Set both up any time — but before you row: a session that has already been pushed is never forwarded again.",
)

/**
 * Shared page layout: an illustration slot, a spacer, a bold title, a body and an optional note,
 * stacked top to bottom.
 */
@Composable
private fun Card(
    illustration: @Composable () -> Unit,
    title: String,
    body: String,
    note: String? = null,
) {
    // The vertical scroll lets long text scroll within a page instead of being cut off by the
    // pager's weighted height. Padding comes after the scroll, so it pads the scrolled content.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = AppTheme.Spacing.lg).padding(top = AppTheme.Spacing.sm, bottom = AppTheme.Spacing.xl),
    ) {
        // The illustration is centred in a fixed-height slot and may be taller than it.
        Box(
            modifier = Modifier.fillMaxWidth().height(AppTheme.Control.onboardingIllustration),
            contentAlignment = Alignment.Center,
        ) { Box(modifier = Modifier.wrapContentHeight(unbounded = true), contentAlignment = Alignment.Center) { illustration() } }
        Spacer(Modifier.height(AppTheme.Spacing.xl))
        AppText(title, style = AppTheme.Typography.title2.copy(fontWeight = FontWeight.Bold), color = AppTheme.Palette.textPrimary)
        AppText(body, style = AppTheme.Typography.body, color = AppTheme.Palette.textSecondary, modifier = Modifier.padding(top = AppTheme.Spacing.sm))
        // A null note adds nothing, so there is no leftover top padding.
        if (note != null) AppText(note, style = AppTheme.Typography.subheadline, color = AppTheme.Palette.textTertiary, modifier = Modifier.padding(top = AppTheme.Spacing.sm))
    }
}

// - MARK: Illustrations

@Composable
internal fun Glyph(icon: ImageVector) {
    // A fixed square with rounded corners, washed with the accent colour at onboardingGlyphWash
    // alpha, with the icon centred on it.
    Box(
        modifier = Modifier.size(AppTheme.Control.onboardingGlyph).clip(RoundedCornerShape(AppTheme.Radius.lg))
            .background(AppTheme.Palette.accent.copy(alpha = AppTheme.Control.onboardingGlyphWash)),
        contentAlignment = Alignment.Center,
    ) {
        AppIcon(icon, null, tint = AppTheme.Palette.accent, style = AppTheme.Typography.largeTitle)
    }
}

/** A labelled bar: name and tag above a channel filled with [colour]. */
@Composable
internal fun TwoBar(name: String, tag: String, colour: Color) {
    // The name and tag sit on one row, with the channel below it.
    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro)) {
        Row(verticalAlignment = Alignment.Top) {
            // The weight gives the name the leftover width, which pushes the tag to the end of the
            // row.
            AppText(name, modifier = Modifier.weight(1f), style = AppTheme.Typography.footnote.copy(fontWeight = FontWeight.SemiBold), color = AppTheme.Palette.textPrimary)
            AppText(tag, style = AppTheme.Typography.footnote, color = AppTheme.Palette.textTertiary)
        }
        // The channel is Bar.height plus micro tall. Padding comes after the background, so the
        // coloured fill is inset by Bar.inset on every side.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(AppTheme.Bar.height + AppTheme.Spacing.micro)
                .clip(RoundedCornerShape(AppTheme.Bar.channelRadius))
                .background(AppTheme.Palette.dockBackground)
                .padding(AppTheme.Bar.inset),
            contentAlignment = Alignment.TopStart,
        ) {
            // The fill takes all the space inside the inset and is clipped to the smaller segment
            // radius.
            Column(
                modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(AppTheme.Bar.segmentRadius)).background(colour),
            ) {
                // A thin highlight strip, Bar.gap tall, along the top of the fill.
                Box(modifier = Modifier.fillMaxWidth().height(AppTheme.Bar.gap).background(AppTheme.Palette.bandHighlight))
            }
        }
    }
}

@Composable
internal fun LogbookFlow() {
    // A top-to-bottom diagram: account zone, arrow, Logbook zone, arrow, then a row of example
    // services.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Zone(label = "Account", caption = "an email address + a code") { Chip("ZenmeRex", filled = true) }
        FlowArrow("connect once — optional")
        Zone(label = "Connection", caption = "every session pushed on its own") { Chip("Concept2 Logbook", filled = false) }
        FlowArrow("the Logbook forwards on")
        Row(
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
            modifier = Modifier.padding(start = AppTheme.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppText("e.g.", style = AppTheme.Typography.footnote, color = AppTheme.Palette.textTertiary)
            // Positional arguments: filled is false and dimmed is true, so these chips use the
            // tertiary text colour.
            Chip("Garmin", false, true)
            Chip("Strava", false, true)
        }
    }
}

@Composable
private fun Zone(label: String, caption: String, content: @Composable () -> Unit) {
    // Clip, background and border share one rounded shape, so the border follows the clipped
    // corners.
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(AppTheme.Radius.md))
            .background(AppTheme.Palette.card)
            .border(AppTheme.Bar.gap, AppTheme.Palette.separator, RoundedCornerShape(AppTheme.Radius.md))
            .padding(horizontal = AppTheme.Spacing.sm, vertical = AppTheme.Spacing.xs),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.micro),
    ) {
        // Kotlin's uppercase() ignores the device locale, so the label text is the same on every
        // device.
        AppText(label.uppercase(), style = AppTheme.Typography.capsLabel, color = AppTheme.Palette.textSecondary)
        Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
            content()
            // The weighted spacer pushes the caption to the trailing edge, after the chip.
            Spacer(Modifier.weight(1f))
            AppText(caption, style = AppTheme.Typography.caption, color = AppTheme.Palette.textTertiary, textAlign = TextAlign.End)
        }
    }
}

@Composable
private fun FlowArrow(label: String) {
    // The start inset indents the arrow and its label past the zones' left edge.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        modifier = Modifier.padding(vertical = AppTheme.Spacing.micro).padding(start = AppTheme.Spacing.lg),
    ) {
        AppIcon(Lucide.ArrowDown, null, tint = AppTheme.Palette.textTertiary, style = AppTheme.Typography.footnote)
        AppText(label, style = AppTheme.Typography.caption, color = AppTheme.Palette.textTertiary)
    }
}

/**
 * A filled chip gets onAccent text on a textPrimary background and no border. Filled wins over
 * dimmed when choosing the text colour. Other chips use the card background with a separator
 * border.
 */
@Composable
internal fun Chip(text: String, filled: Boolean, dimmed: Boolean = false) {
    val shape = RoundedCornerShape(AppTheme.Radius.md)
    AppText(
        text,
        style = AppTheme.Typography.footnote.copy(fontWeight = FontWeight.SemiBold),
        color = when {
            filled -> AppTheme.Palette.onAccent
            dimmed -> AppTheme.Palette.textTertiary
            else -> AppTheme.Palette.textPrimary
        },
        modifier = Modifier
            .clip(shape)
            .background(if (filled) AppTheme.Palette.textPrimary else AppTheme.Palette.card)
            .then(if (filled) Modifier else Modifier.border(AppTheme.Bar.gap, AppTheme.Palette.separator, shape))
            .padding(horizontal = AppTheme.Spacing.sm, vertical = AppTheme.Spacing.xs),
    )
}
