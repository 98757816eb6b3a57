/*
 * Shared building blocks for the club admin screens: a confirm dialog, settings rows with their
 * end accessories, icon tiles, monospace link text with copy and share buttons, an empty-state
 * card, and captions above figure columns. clubMenuRow gives rows one padding and minimum height,
 * so ClubSettingRow and other rows, such as the live section's, line up. Accessories form a closed
 * set that ClubSettingRow's when covers case by case. Colours, spacing and type come from AppTheme
 * throughout.
 */
package app.zenmerex.android.ui.clubs

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import app.zenmerex.android.ui.shared.AppBarButton
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppIcon
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.EmptyStateView
import app.zenmerex.android.ui.shared.NavigationChevron
import app.zenmerex.android.ui.shared.NumberBadge
import com.composables.icons.lucide.Copy
import com.composables.icons.lucide.ExternalLink
import com.composables.icons.lucide.Inbox
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Share2

/** A question with a confirming action; [onDismissTrigger] turns the dismiss button into a second action. */
@Composable
fun ClubAlert(
    title: String,
    message: String?,
    confirmLabel: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    destructive: Boolean = false,
    dismissLabel: String? = null,
    onDismissTrigger: (() -> Unit)? = null,
) {
    // Tapping outside always calls onDismiss, while the Cancel button calls onDismissTrigger
    // instead when one is given. Without a message the text slot is null, so no body is drawn.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { AppText(title, style = AppTheme.Typography.headline) },
        text = message?.let { { AppText(it, style = AppTheme.Typography.body) } },
        confirmButton = {
            AppButton(onClick = onConfirm, variant = ButtonVariant.Ghost) {
                // destructive only switches the confirm label's colour to danger; the action it
                // runs is unchanged.
                AppText(confirmLabel, style = AppTheme.Typography.headline, color = if (destructive) AppTheme.Palette.danger else AppTheme.Palette.accent)
            }
        },
        dismissButton = {
            AppButton(dismissLabel ?: "Cancel", onDismissTrigger ?: onDismiss, variant = ButtonVariant.Ghost)
        },
        containerColor = AppTheme.Palette.card,
    )
}

/** What a settings row shows at its end. */
sealed class ClubRowAccessory {
    /**
     * The fixed accessories are objects, so the when below matches them by identity; only Count
     * carries data.
     */
    object Chevron : ClubRowAccessory()
    object None : ClubRowAccessory()
    object External : ClubRowAccessory()
    /**
     * n is drawn as a number badge in the danger colour.
     */
    data class Count(val n: Int) : ClubRowAccessory()
}

/** The padding and height every club admin row shares. */
fun Modifier.clubMenuRow(): Modifier =
    fillMaxWidth().heightIn(min = AppTheme.Control.actionRowHeight)
        .padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.sm)

/** A club admin menu row: icon tile, title and detail, an optional value and the accessory. */
@Composable
fun ClubSettingRow(
    title: String,
    icon: ImageVector,
    value: String? = null,
    detail: String? = null,
    accessory: ClubRowAccessory = ClubRowAccessory.Chevron,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Modifier order matters here. clickable comes before the padding, so the touch area and
    // ripple cover the padded row. alpha dims the whole row when disabled, while enabled = false
    // also stops clicks.
    Row(
        Modifier.clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .alpha(if (enabled) 1f else AppTheme.Control.disabledOpacity).clubMenuRow(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ClubMenuIconTile(icon)
        // Weight 1 gives the title column all spare width, pushing the value and accessory to the
        // row's end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.hairline)) {
            AppText(title, style = AppTheme.Typography.subheadline)
            detail?.let { AppText(it, style = AppTheme.Typography.caption, color = AppTheme.Palette.textSecondary) }
        }
        // Held to one line, so a long value doesn't make the row taller.
        value?.let { AppText(it, style = AppTheme.Typography.subheadline, color = AppTheme.Palette.textSecondary, maxLines = 1) }
        // Every accessory case is listed with no else, so a new ClubRowAccessory subclass must be
        // handled here.
        when (accessory) {
            ClubRowAccessory.Chevron -> NavigationChevron()
            // Null content description: the icon only marks the row as leading outside the app and
            // sits beside the title.
            ClubRowAccessory.External -> AppIcon(Lucide.ExternalLink, null, tint = AppTheme.Palette.textTertiary, style = AppTheme.Typography.footnote)
            is ClubRowAccessory.Count -> NumberBadge(accessory.n, AppTheme.Palette.danger)
            ClubRowAccessory.None -> Unit
        }
    }
}

/** A row's icon on a rounded tile, in [tint] or the accent. */
@Composable
fun ClubMenuIconTile(icon: ImageVector, tint: Color? = null) {
    // The tile fills with the ink at 0.14 alpha and draws the icon in full ink, so both share one
    // hue.
    val ink = tint ?: AppTheme.Palette.accent
    Box(
        Modifier.size(AppTheme.ControlHeight.sm).clip(RoundedCornerShape(AppTheme.Radius.sm)).background(ink.copy(alpha = 0.14f)),
        contentAlignment = Alignment.Center,
    ) { AppIcon(icon, null, tint = ink, style = AppTheme.Typography.footnote, bold = true) }
}

/** A link or code, set in monospace so it reads character by character. */
@Composable
fun ClubLinkText(text: String) {
    // Capped at two lines, so a long link cannot grow its row past that.
    AppText(text, style = AppTheme.Typography.footnote.copy(fontFamily = FontFamily.Monospace), maxLines = 2)
}

/** Copy and share buttons for a link; [what] names it for the share sheet and screen readers. */
@Composable
fun LinkActions(url: String, what: String) {
    // Both are read during composition, because the click lambdas below run outside it.
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    Row {
        // Copies the url as plain text; nothing on screen confirms the copy here.
        AppBarButton(Lucide.Copy, "Copy $what") { clipboard.setText(AnnotatedString(url)) }
        AppBarButton(Lucide.Share2, "Share $what") {
            // The same share pattern as the live section: plain text through a chooser titled with
            // what.
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
            context.startActivity(Intent.createChooser(send, "Share $what").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}

/**
 * An inbox-icon empty state with a message, in the list form of EmptyStateView.
 */
@Composable
fun EmptyStateCard(title: String, message: String) {
    EmptyStateView(Lucide.Inbox, title, message, forList = true)
}

/** Labels above fixed-width figure columns, aligned to their trailing edge. */
@Composable
fun BandColumnCaption(columns: List<Pair<String, Dp>>) {
    // Uses the same md horizontal inset as clubMenuRow, so the captions sit over the rows'
    // figures.
    Row(Modifier.fillMaxWidth().padding(horizontal = AppTheme.Spacing.md, vertical = AppTheme.Spacing.xs)) {
        // The weighted empty box takes the spare width, pushing every caption to the trailing
        // edge.
        Box(Modifier.weight(1f))
        for ((label, width) in columns) {
            // Each label gets exactly its column's width and aligns to the end, so it lines up
            // over figures laid out with the same widths.
            AppText(label, Modifier.width(width), style = AppTheme.Typography.capsLabel, color = AppTheme.Palette.textTertiary, textAlign = TextAlign.End)
        }
    }
}
