/*
 * Builds a scrolling gallery that stacks twelve titled sample groups, one per shared row piece.
 * Each group passes a title and its sample to GalleryGroup, which prints the title as an uppercase
 * caps label above the content. The calls in AppComponentGalleryRows set the on-screen order, not
 * the order of declaration. ChipPickerGroup and AskAndActGroup keep their own input in
 * rememberSaveable state, so a chosen chip or typed code survives recreation. The other groups
 * hold no state.
 */
package app.zenmerex.android.ui.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.UserPlus
import java.util.UUID

/** Fixed club id for the gallery's samples. */
internal val galleryClubID: UUID = UUID.fromString("00000000-0000-0000-0000-00000000c1b8")

/**
 * A scrolling gallery of the shared row pieces, one titled group each.
 */
@Composable
fun AppComponentGalleryRows(modifier: Modifier = Modifier) {
    // Modifier order matters: background sits before verticalScroll so it fills the visible
    // viewport. Padding comes after verticalScroll, so it pads the scrolled content and scrolls
    // away with it. Groups are spaced lg apart.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(AppTheme.Palette.background)
            .verticalScroll(rememberScrollState())
            .padding(AppTheme.Spacing.md),
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.lg),
        horizontalAlignment = Alignment.Start,
    ) {
        // Top-to-bottom order on screen follows these twelve calls. AppAlertGroup is declared
        // first but shows last.
        ChipPickerGroup()
        ClubPictureGroup()
        TitleLineGroup()
        ListRowsGroup()
        LoadingRowsGroup()
        LogTailGroup()
        ShareToClubGroup()
        WorkoutRowGroup()
        AttemptsSectionGroup()
        BandSlabGroup()
        AskAndActGroup()
        AppAlertGroup()
    }
}

/**
 * Title plus AppAlertSample, wrapped like every other single-sample group.
 */
@Composable
private fun AppAlertGroup() = GalleryGroup("AppAlert — a question with its answers") { AppAlertSample() }

@Composable
private fun ChipPickerGroup() {
    // Starts at "All", the same string as the first option below, so the first picker opens with
    // that chip selected.
    var filter by rememberSaveable { mutableStateOf("All") }
    GalleryGroup("ChipPicker — the app's \"one of these\"") {
        Column(
            verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
            horizontalAlignment = Alignment.Start,
        ) {
            // The options are already display strings, so label returns each one unchanged.
            // onSelect writes back into filter, which makes the selection follow taps.
            ChipPicker(
                options = listOf("All", "Yours", "ZenmeRex"),
                label = { it },
                selection = filter,
                onSelect = { filter = it },
            )
            // The selection is fixed at "Pace" and onSelect does nothing, so this picker shows a
            // selected state that taps cannot change.
            ChipPicker(
                options = listOf("Pace", "Power"),
                label = { it },
                selection = "Pace",
                onSelect = {},
            )
        }
    }
}

@Composable
private fun ClubPictureGroup() = GalleryGroup("ClubPicture — branded, plain, and at row size") { ClubPictureSample() }

@Composable
private fun TitleLineGroup() = GalleryGroup("WorkoutTitleLine — side by side, and stacked") { TitleLineSample() }

@Composable
private fun ListRowsGroup() = GalleryGroup("The list's own rows — Just Row, Planless, StartPill") { ListRowsSample() }

@Composable
private fun LoadingRowsGroup() = GalleryGroup("LoadingRows — a section holding its shape while it loads") { LoadingRowsSample() }

@Composable
private fun LogTailGroup() = GalleryGroup("LogTailView") { LogTailSample() }

@Composable
private fun ShareToClubGroup() = GalleryGroup("Sharing to a club — on the club's page") { ShareToClubSample() }

@Composable
private fun WorkoutRowGroup() = GalleryGroup("WorkoutRowView — the list's one row") { WorkoutRowSample() }

@Composable
private fun AttemptsSectionGroup() = GalleryGroup("YourAttemptsSection — nothing yet, and could not load") { AttemptsSectionSample() }

@Composable
private fun BandSlabGroup() = GalleryGroup("BandSlab — a count on ink, a value on its band") { BandSlabSample() }

@Composable
private fun AskAndActGroup() {
    // The sheet's body alone: a field and an action, at a fixed height.
    var code by rememberSaveable { mutableStateOf("") }
    // code starts empty, so the placeholder shows until the first keystroke.
    GalleryGroup("AskAndActSheet — one field, one action") {
        // canAct is the literal true and errorText and footnote are null, so the action stays
        // enabled whatever is typed and no error or footnote is shown. Both callbacks are no-ops.
        AskAndActSheetBody(
            title = "Ask to join a club",
            privacyText = "An admin decides who joins. The code lets you ask.",
            errorText = null,
            footnote = null,
            actionLabel = "Ask to join",
            actionIcon = Lucide.UserPlus,
            canAct = true,
            onAct = {},
            onDismiss = {},
            content = {
                BasicTextField(
                    value = code,
                    onValueChange = { code = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = AppTheme.Typography.body.copy(color = AppTheme.Palette.textPrimary),
                    singleLine = true,
                    cursorBrush = SolidColor(AppTheme.Palette.accent),
                    decorationBox = { inner ->
                        Box(contentAlignment = Alignment.CenterStart) {
                            // The placeholder is drawn only while code is empty. It shares the
                            // Box's CenterStart alignment with the field, so the two line up.
                            if (code.isEmpty()) {
                                AppText(
                                    "ROW-XXXX",
                                    style = AppTheme.Typography.body,
                                    color = AppTheme.Palette.labelTertiary,
                                )
                            }
                            // The decoration box must call inner() or the field shows no editable
                            // text or cursor.
                            inner()
                        }
                    },
                )
            },
            modifier = Modifier.fillMaxWidth().height(askAndActPreviewHeight),
        )
    }
}

/**
 * The scrolling column measures its children with unbounded height, so this explicit 320 dp gives
 * the sheet body a bounded size.
 */
private val askAndActPreviewHeight: Dp = 320.dp

@Composable
private fun GalleryGroup(title: String, content: @Composable () -> Unit) {
    // xs spacing between title and sample is tighter than the column's lg gap between groups, so
    // each title reads as part of its own sample.
    Column(
        verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        // The title is uppercased here, so callers pass ordinary mixed-case text.
        AppText(title.uppercase(), style = AppTheme.Typography.capsLabel, color = AppTheme.Palette.textSecondary)
        content()
    }
}
