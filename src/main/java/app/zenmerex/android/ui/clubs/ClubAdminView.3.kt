package app.zenmerex.android.ui.clubs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.zenmerex.android.sync.SyncClient
import app.zenmerex.android.ui.shared.appBandedList
import java.util.UUID

/**
 * Both edit checks compare trimmed text, so leading or trailing spaces alone never count as a
 * change.
 */
fun clubNameTrimmed(value: String): String = value.trim()

/**
 * Used for the description as well as the name. For example, "Rowers " against "Rowers" counts as
 * unchanged, so Save stays disabled.
 */
fun clubNameUnchanged(edited: String, currentName: String): Boolean =
    clubNameTrimmed(edited) == clubNameTrimmed(currentName)

/**
 * Edit a club's own details (iOS `ClubEditView`).
 *
 * PUT /clubs/{id}. The server validates, clears caches, and audits. A no-op (no change) makes
 * no call. Only the club's own details — members, red tape, email are separate areas.
 */
@Composable
fun ClubEditView(
    club: Club,
    modifier: Modifier = Modifier,
    client: SyncClient? = null,
    onChanged: suspend () -> Unit = {},
) {
    // Keyed on club.id, so the typed values survive recomposition but reset when a different club
    // is shown. A new name for the same id does not overwrite what was typed.
    var name by remember(club.id) { mutableStateOf(club.name) }
    var description by remember(club.id) { mutableStateOf(club.description) }
    // Theme the club in its own brand colour (iOS `.tint(Color(hex: club.brandColour))`).
    // Apply it only when the stored value is a valid 6-(or 7-)digit hex — a backend default
    // seeds this, but treat it defensively: an empty or malformed value must fall back to the
    // app's default theme, never a wrong red.
    val clubComposeTheme = brandColourOrNull(club.brandColour)?.let { Color(it) }
    // Local "saved" flag drives the success banner. `saveFeatures` is still only satisfied when
    // the parent actually re-reads from the backend (the resolver echo no-op would otherwise
    // show a success banner that contradicts the unchanged-on-device value) — here
    // `runner.run`'s `onChanged` lambda is `onChanged` from the host, invoked successfully only
    // after a backend app/cache refresh round trip, so its success drives the banner
    // appropriately.
    var justSaved by remember { mutableStateOf(false) }
    // Surfaces for the runner's progress and errors are drawn by AdminRunnerChrome at the end of
    // the form.
    val runner = rememberAdminRunner()
    val form = @Composable { padding: Modifier ->
        Column(
            modifier = padding.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Set only after updateClub returns without throwing, so a failed save never shows the
            // banner. Nothing here clears it again.
            if (justSaved) {
                SuccessBanner("Saved")
            }
            Section(
                "Details",
                footer = "Saving renames the club everywhere — indexes, certificates, and FINA reports " +
                        "update from this moment on. Nothing historical is changed; existing records " +
                        "keep the names they already show.",
            ) {
                OutlinedTextField(name, { name = it }, label = { Text("Name") }, singleLine = true,
                    modifier = Modifier.fillMaxWidth())
                OutlinedTextField(description, { description = it }, label = { Text("Description") },
                    modifier = Modifier.fillMaxWidth())
            }
            // Blank fields are sent as null. The banner flag is set after the call, inside the
            // same operation, so it follows the call's outcome.
            Button(
                onClick = { runner.run(
                    operation = {
                        client?.updateClub(club.id,
                            name = name.ifBlank { null },
                            description = description.ifBlank { null })
                        justSaved = true
                    }, onChanged = onChanged,
                ) },
                enabled = !clubNameUnchanged(name, club.name) || !clubNameUnchanged(description, club.description),
                modifier = Modifier.padding(12.dp).fillMaxWidth(),
            ) { Text("Save") }
            AdminRunnerChrome(runner, "Club")
        }
    }
    // The club palette is used only when brandColourOrNull accepts the stored value. Otherwise the
    // surrounding theme is left as it is.
    if (clubComposeTheme != null) {
        // Provide ONLY a fresh primary/tertiary palette rather than wrapping with `.copy(...)`.
        // `ZenmerexTheme` (see `ui/theme/Theme.kt`) is a plain Material3 `ColorScheme`, which has
        // no per-slot container/guard property — `.copy()` can restyle the four accent SLOTS but
        // never the WHITE `onPrimary`/`onTertiary` labels or the per-slot contrast logic those
        // slots are defined in (iOS `.tint()` likewise only re-resolves `accentColor`'s fill,
        // never reusing the previous club's tint's label treatment). Re-invoking
        // `ZenmerexTheme.darkScheme(tint, closeTint)` forwards the club's picked colour through
        // the SAME path that picks the global theme colour from Settings, so every
        // primary-driven call site — including the "Save" `Button` above — re-derives its
        // label contrast from the chosen colour instead of holding a colour-independent white.
        // When the club colour is a bright/light shade (the backend's default palette, e.g. a
        // yellow), a hardcoded white-label button reads "label on primary" contrast relative to
        // the global base seed, not the chosen colour, and disappears against the club's
        // background. Forwarding through `ZenmerexTheme.darkScheme` is the single shipped
        // mechanism this repo already uses to project ONE resolved brand-base colour into a
        // full, contrast-correct Material palette (see `ui/settings/SettingsScreen.kt`), so it's
        // reused here rather than inventing a separate contrast implementation. Single-shade
        // rather than the global two-tone pair (iOS `.tint()` takes one colour too).
        val themed = ZenmerexTheme.darkScheme(dynamicColourSupported = false,
            appearance = Appearance("custom", clubComposeTheme, clubComposeTheme))
        // Surface picks up the themed scheme's surface and content colours, so text inside the
        // form follows the club palette.
        MaterialTheme(colorScheme = themed) { Surface { form(modifier) } }
    } else {
        Surface { form(modifier) }
    }
}

/** Rename an orphaned (away-at-Uni) record (iOS `OrphanRenameSheet`).
 *  POST /clubs/{id}/division/{division}/rename-flag — applied instantly, the whole club queued. */
@Composable
fun OrphanRenameView(
    clubId: UUID,
    age: String,
    gender: String,
    originalLabel: String,
    alreadyQueued: Boolean,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
    client: SyncClient? = null,
    onChanged: suspend () -> Unit = {},
) {
    // Keyed on originalLabel, so switching to another holder starts with an empty replacement.
    var replacement by remember(originalLabel) { mutableStateOf("") }
    val runner = rememberAdminRunner()
    val form = @Composable { padding: Modifier ->
        Column(
            modifier = padding.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Section(
                "Away at Uni",
                footer = "This holder is no longer a club member. Replace it with whoever is racing instead. " +
                        "One change renames it everywhere — the whole club is queued. Their records are untouched, " +
                        "and their name stays on the original holder (iOS OrphanRenameSheet).",
            ) {
                // iOS `OrphanRenameSheet`: Original / Replacement show-and-editable +
                // a button labelled "Queue whole-club rename" (not bare "Rename"). The queue copy is
                // conditional on whether a rename is already pending — "Already queued …" replaces it
                // below when one is. "Original holder" is shown first as a read-only `LabeledContent`
                // row (NOT a disabled "Original" `TextField` above an "Original holder" read-only row:
                // iOS only exposes the original once), then the editable replacement field (label
                // "Replacement"), then the queue-whole-club control for this cell.
                OrphanRenameReadOnlyRows(originalLabel)
                OutlinedTextField(replacement, { replacement = it }, label = { Text("Replacement") },
                    singleLine = true, modifier = Modifier.fillMaxWidth())
                // The iOS divider is `"M" "F"ll"` — M/L/xL/… concatenated with the VALUE codes
                // F/JF/Ll/JLl/X/XL — NOT "M/F". Compose `formatDivisionDisplay` from the parsed
                // `DivisionParts` rather than hybridising the label + code (iOS `OrphanRenameSheet`
                // uses `cell.formatted`, which is the `formatCode`-joined `formatDivisionDisplay`).
                val parts = divisionFromParts(age, gender)
                // If age and gender do not parse into division parts, the title falls back to the
                // label plus gender. Trimming drops the trailing space when gender is empty.
                val codeDisplay = if (parts != null) formatDivisionDisplay(parts.ageGroup, parts.genderCode)
                else "$originalLabel $gender".trim()
                // Only changes the button title text. The button stays enabled either way.
                val pending = alreadyQueued
                // onDone runs only after queueOrphanRename returns without throwing, so a failed
                // queue keeps the sheet open. Enabling compares the text exactly, without
                // trimming.
                Button(
                    onClick = { runner.run(
                        // as{…}: the wrong 'unkn...wn' subclass, or a missing holder, is a contract
                        // the server will reject, same as iOS static(...)throws(Unknown).
                        operation = {
                            client?.queueOrphanRename(clubId, age, gender,
                                originalName = originalLabel, replacementName = replacement)
                            onDone()
                        }, onChanged,
                    ) },
                    enabled = replacement != originalLabel && replacement.isNotEmpty(),
                    modifier = Modifier.padding(12.dp).fillMaxWidth(),
                ) { Text(orphanRenameButtonTitle(codeDisplay, pending)) }
            }
            AdminRunnerChrome(runner, "Club")
        }
    }
    Surface { form(modifier) }
}

/** The iOS `OrphanRenameSheet`'s two lock-then-apply rows: "Original holder" (read-only —
 *  the lookup snapshot the rename will replace) then the EDITABLE "Replacement" field. The original
 *  is shown EXACTLY once: as a read-only `LabeledContent` row, NOT also as a disabled "Original"
 *  `TextField` above an "Original holder" read-only row. */
@Composable
private fun OrphanRenameReadOnlyRows(originalLabel: String) {
    // Shown once, read-only. Only the replacement field is editable.
    LabeledContent("Original holder") {
        Text(originalLabel, style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.SemiBold)
    }
}

/** Pick a club's brand colour from the server palette or a custom hex; `null` resets it. */
@Composable
fun ClubColourView(
    clubId: UUID,
    clubName: String,
    current: String?,
    modifier: Modifier = Modifier,
    client: SyncClient? = null,
    onChanged: suspend () -> Unit = {},
    previewPalette: List<String>? = null,
) {
    val runner = rememberAdminRunner()
    var palette by remember { mutableStateOf(emptyList<String>()) }
    // Starts Untouched, so the checkmark comes from `current` until a set succeeds. After that it
    // comes from the colour the server returned.
    var chosen by remember { mutableStateOf<ColourChoice>(ColourChoice.Untouched) }
    var custom by remember { mutableStateOf("") }
    // A preview palette always wins over the loaded one.
    val shownPalette = previewPalette ?: palette
    val shown = chosen.shown(current)

    // Previews supply their own palette; otherwise load it once per club, empty on failure.
    LaunchedEffect(clubId) {
        // With no client the palette stays empty and only the custom and reset controls are
        // usable.
        val api = client ?: return@LaunchedEffect
        // Keyed only on clubId, so a previewPalette supplied later does not re-run this effect.
        if (previewPalette != null) return@LaunchedEffect
        // Any failure leaves an empty list, which shows no palette rows rather than an error.
        palette = runCatching { api.fetchBrandPalette() }.getOrDefault(emptyList())
    }

    // A null hex resets the colour. Without a client a tap does nothing.
    fun set(hex: String?) {
        val api = client ?: return
        runner.run(
            operation = {
                val club = api.setClubColour(clubId, hex)
                chosen = ColourChoice.Picked(club.brandColour)
                if (hex != null) {
                    // Clearing on every non-null set also empties the custom field after a palette
                    // tap. A reset keeps the typed text.
                    custom = ""
                }
            }, onChanged = onChanged,
        )
    }

    LazyColumn(modifier = modifier.appBandedList()) {
        item {
            Text(clubName, style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(12.dp))
        }
        items(shownPalette) { hex ->
            Row(
                modifier = Modifier.fillMaxWidth().clickable { set(hex) }.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(hex, modifier = Modifier.weight(1f))
                // An exact string match, so a case or "#"-prefix difference between palette entry
                // and shown value shows no checkmark.
                if (hex == shown) {
                    Text("✓")
                }
            }
        }
        item {
            OutlinedTextField(custom, { custom = it }, label = { Text("Custom hex") },
                singleLine = true, modifier = Modifier.fillMaxWidth())
            Button(
                onClick = { set(custom) },
                enabled = custom.isNotBlank(),
                modifier = Modifier.padding(12.dp).fillMaxWidth(),
            ) { Text("Apply") }
        }
        item {
            TextButton(onClick = { set(null) }, modifier = Modifier.fillMaxWidth()) {
                Text("Reset to default")
            }
        }
    }
    AdminRunnerChrome(runner, clubName)
}
