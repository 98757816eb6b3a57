/*
 * Defines internal composable lambdas, each rendering one or more shared UI components with fixed
 * sample data and empty callbacks, so the components can be shown without any live app state. No
 * lambda shares state with another. Values that need a stable identity across recompositions are
 * wrapped in remember. Most samples place the same component in two or more configurations inside
 * a Column or Row, such as with and without a tint, a startable flag, a size or a larger font
 * scale, so the variants can be compared next to each other.
 */
package app.zenmerex.android.ui.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

import app.zenmerex.android.domain.ErgType
import app.zenmerex.android.domain.IntensityBand
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.ui.clubs.ClubOverview
import app.zenmerex.android.ui.clubs.ClubWorkoutOverviewRow

import java.time.Instant
import java.util.UUID

/**
 * Both buttons take empty handlers, so tapping either does nothing. The sample only shows the
 * destructive and cancel roles together.
 */
internal val dropWorkoutAlert: @Composable () -> Unit = @Composable {
    AppAlertCard(
        "Drop workout?",
        "Session continues in free mode. Past laps stay in the history.",
        listOf(
            AlertButton(
                "Drop workout",
                AlertButton.Role.Destructive,
                {},
            ),
            AlertButton(
                "Cancel",
                AlertButton.Role.Cancel,
                {},
            ),
        ),
    )
}

internal val clubPictureRow: @Composable () -> Unit = @Composable {
    Row(
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The first three calls pass AppTheme.ControlHeight.lg and the last omits the size, so the
        // row compares the default size with the large one. The third call passes null for the
        // colour to show the untinted case.
        ClubPicture(galleryClubID, "Sundbybergs SK", "#0B4DA2", false, AppTheme.ControlHeight.lg)
        ClubPicture(galleryClubID, "Gula Laget", "#F1DA4A", false, AppTheme.ControlHeight.lg)
        ClubPicture(galleryClubID, "Roddklubben Öst", null, false, AppTheme.ControlHeight.lg)
        ClubPicture(galleryClubID, "Sundbybergs SK", "#0B4DA2", false)
    }
}

internal val titleLine: @Composable () -> Unit = @Composable {
    WorkoutTitleLine(
        "Sunday Long Steady State — 10k Negative Split Progression",
        "~31:10",
    )
}

internal val titleColumn: @Composable () -> Unit = @Composable {
    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.md)) {
        WorkoutTitleLine(
            "5 × 500 m",
            "~15:25",
        )
        // The provider after this call keeps the current pixel density and replaces only
        // fontScale, so text grows while dp sizes stay the same. Its content is the titleLine
        // lambda, which renders this same long title, so the title appears twice, once at each
        // scale.
        WorkoutTitleLine(
            "Sunday Long Steady State — 10k Negative Split Progression",
            "~31:10",
        )
        // Same title line, rendered at an accessibility font scale.
        CompositionLocalProvider(
            LocalDensity provides Density(
                density = LocalDensity.current.density,
                fontScale = AppTheme.TypeScale.accessibility1,
            ),
            content = titleLine,
        )
    }
}

internal val planlessRows: @Composable () -> Unit = @Composable {
    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
        JustRowRow(false, {}, {})
        // This call leaves isStartable at its default, while the next sets it to true, so the two
        // rows can be compared directly.
        PlanlessRowView({ _, _ -> })
        PlanlessRowView(
            { _, _ -> },
            isStartable = true,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            StartPill()
            // The first pill uses its default label and this one passes a custom label.
            StartPill("Start · 110 %")
        }
    }
}

internal val loadingRows: @Composable () -> Unit = @Composable { LoadingRows() }

internal val logTail: @Composable () -> Unit = @Composable {
    LogTailView(
        listOf(
            "[PM5] connect → 3C:A5:19:8E:2B:07",
            "[Program] 5 × 500 m / 1:30 rest — 4 frames",
            "[Program] committed, waiting for first stroke",
        ),
        3,
    )
}

internal val captionText: @Composable () -> Unit = @Composable {
    AppText(
        "A workout reaches a club from the club: Post a new session, or Copy one of mine into the club. There is no control here any more.",
        style = AppTheme.Typography.caption,
        color = AppTheme.Palette.textSecondary,
    )
}

internal val workoutRows: @Composable () -> Unit = @Composable {
    // remember keeps one template across recompositions, and the three rows below all share that
    // same instance.
    val piece = remember { galleryFiveK() }
    Column {
        WorkoutRowView(
            piece,
            "Yours",
            clubId = null,
            onRow = {},
        )
        WorkoutRowView(
            piece,
            "Sundbybergs SK",
            clubId = null,
            tint = "#0B4DA2",
            meetingPlace = "until Thu 13 Aug",
            onRow = {},
        )
        ClubWorkoutOverviewRow(
            piece,
            ClubOverview(
                facts = listOf(ClubOverview.Fact("done", ClubOverview.Tone.Done)),
                completion = "48 %",
            ),
            clubColour = "#0B4DA2",
            onOpen = {},
        )
        // Without remember, UUID.randomUUID() would give the template a new id on every
        // recomposition. The timestamps are pinned to Instant.EPOCH and blocks is empty.
        val interval = remember {
            WorkoutTemplate(
                id = UUID.randomUUID(),
                title = "Harbour Grand Prix",
                blocks = emptyList(),
                createdAt = Instant.EPOCH,
                updatedAt = Instant.EPOCH,
                ergType = ErgType.Skierg,
            )
        }
        // Unlike the row at 138, this one sets grandPrixLine and builds its Fact without a tone,
        // so the optional line and the default tone both appear.
        ClubWorkoutOverviewRow(
            interval,
            ClubOverview(
                facts = listOf(ClubOverview.Fact("not rowed yet")),
                completion = "26 %",
                grandPrixLine = "Grand Prix · Harbour loop · 5 laps · Hard",
            ),
            clubColour = "#0B4DA2",
            onOpen = {},
        )
    }
}

internal val attemptsSection: @Composable () -> Unit = @Composable {
    Column {
        // A loaded state with an empty list and a failed state are rendered one above the other.
        YourAttemptsSection(AttemptsState.Loaded(emptyList()))
        YourAttemptsSection(AttemptsState.Failed)
    }
}

internal val bandSlabs: @Composable () -> Unit = @Composable {
    Column(verticalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BandSlabCount("5×")
            RepeatBadge(8)
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Draws one slab for each entry of IntensityBand.colourRamp, all with the same text
            // "311", so only the band styling changes along the row.
            for (band in IntensityBand.colourRamp) {
                BandSlabValue("311", band, AppTheme.Typography.subheadline)
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Unplaceable and Hatched are drawn separately from the ramp loop above, each with its
            // own value text.
            BandSlabValue("250 W", IntensityBand.Unplaceable, AppTheme.Typography.subheadline)
            BandSlabValue("1:44.0", IntensityBand.Hatched, AppTheme.Typography.subheadline)
        }
    }
}
