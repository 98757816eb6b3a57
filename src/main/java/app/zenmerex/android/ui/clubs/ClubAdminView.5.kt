package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardCapitalization
import app.zenmerex.android.domain.BrandColour
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.AppButton
import app.zenmerex.android.ui.shared.AppText
import app.zenmerex.android.ui.shared.AppTheme
import app.zenmerex.android.ui.shared.ButtonSize
import app.zenmerex.android.ui.shared.ButtonVariant
import app.zenmerex.android.ui.shared.color
import java.util.UUID

private fun clubColourSwatchClick(
    hex: String?,
    client: SyncClient,
    runner: AdminRunner,
    onChanged: (Club?) -> Unit,
    clubId: UUID,
    chosenDelegate: MutableState<String?>,
    customDelegate: MutableState<String>,
) {
    clubColourViewSet(
        client = client,
        runner = runner,
        onChanged = onChanged,
        clubId = clubId,
        chosenDelegate = chosenDelegate,
        customDelegate = customDelegate,
        hex = hex,
    )
}

/** Free-text `#RRGGBB` entry. */
@Composable
private fun ClubColourRow(
    client: SyncClient,
    runner: AdminRunner,
    clubId: UUID,
    onChanged: (Club?) -> Unit,
    customDelegate: MutableState<String>,
    chosenDelegate: MutableState<String?>,
) {
    Row(
        modifier = Modifier.clubMenuRow(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text lives in customDelegate, owned by the caller. It survives recomposition and is
        // the same state clubColourViewSet receives.
        var hex by customDelegate
        // Input is stored unfiltered. Capitalization is only a keyboard hint, so lowercase or
        // pasted text can still arrive.
        BasicTextField(
            value = hex,
            onValueChange = { new ->
                hex = new
            },
            textStyle = AppTheme.Typography.body.copy(
                color = AppTheme.Palette.textPrimary,
                fontFamily = FontFamily.Monospace,
            ),
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Characters,
                autoCorrectEnabled = false,
            ),
            singleLine = true,
            cursorBrush = SolidColor(AppTheme.Palette.accent),
            modifier = Modifier
                .weight(1f)
                .semantics { contentDescription = "Club colour, #RRGGBB" },
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder shows only while the field is empty. It is drawn before
                    // inner(), so the typed text and cursor sit on top of it.
                    if (hex.isEmpty()) {
                        // This is a sample of the expected format only. It is never sent as a
                        // value.
                        AppText(
                            "#0B4DA2",
                            style = AppTheme.Typography.body.copy(fontFamily = FontFamily.Monospace),
                            color = AppTheme.Palette.labelTertiary,
                        )
                    }
                    // decorationBox must call inner() or the field shows no text and no cursor.
                    inner()
                }
            },
        )
        // Enabled only while no admin action is running and BrandColour.color(hex) accepts the
        // text. Invalid input can therefore never be submitted from here.
        AppButton(
            title = "Use",
            onClick = {
                clubColourViewSet(
                    client = client,
                    runner = runner,
                    onChanged = onChanged,
                    clubId = clubId,
                    chosenDelegate = chosenDelegate,
                    customDelegate = customDelegate,
                    hex = hex,
                )
            },
            variant = ButtonVariant.Secondary,
            size = ButtonSize.Small,
            enabled = !runner.busy && BrandColour.color(hex) != null,
        )
    }
}

/** Sets the club colour to none. */
private fun clubColourClear(
    client: SyncClient,
    runner: AdminRunner,
    onChanged: (Club?) -> Unit,
    clubId: UUID,
    chosenDelegate: MutableState<String?>,
    customDelegate: MutableState<String>,
) {
    // A null hex means no colour. It goes through the same path as swatches and typed entry, so
    // both delegates are updated in one place.
    clubColourViewSet(
        client = client,
        runner = runner,
        onChanged = onChanged,
        clubId = clubId,
        chosenDelegate = chosenDelegate,
        customDelegate = customDelegate,
        hex = null,
    )
}
