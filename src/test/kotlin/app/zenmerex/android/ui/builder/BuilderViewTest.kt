/*
 * Drives the workout builder screen under Robolectric and Compose. Each test sets BuilderView as
 * content, types into fields found by content description and taps labelled buttons. It then
 * inspects the templates collected by onSave or the delete counter. The new-workout run checks
 * title trimming, step reordering and the saved blocks; the edit run checks that id and timestamps
 * carry over and that delete is offered.
 */
package app.zenmerex.android.ui.builder

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import app.zenmerex.android.domain.Block
import app.zenmerex.android.domain.Duration
import app.zenmerex.android.domain.SegmentRole
import app.zenmerex.android.domain.WorkoutTemplate
import app.zenmerex.android.ui.shared.AppThemeProvider
import app.zenmerex.android.ui.shared.composeRuleChain
import java.time.Instant
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BuilderViewTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules = composeRuleChain(compose)

    /**
     * Every template handed to onSave, in order; the tests call single(), so a second save would
     * fail them.
     */
    private val saved = mutableListOf<WorkoutTemplate>()
    private var deleted = 0

    /**
     * onDelete is passed straight through; passing null is how the new-workout case is shown
     * without a delete action.
     */
    private fun show(initial: WorkoutTemplate?, onDelete: (() -> Unit)?) = compose.setContent {
        AppThemeProvider(dark = false) { BuilderView(initial, onSave = { saved += it }, onCancel = {}, onDelete = onDelete) }
    }

    /**
     * Scrolls before clicking so controls further down the form can be reached.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Clears first so the typed value replaces any prefilled text instead of being appended to it.
     */
    private fun type(field: String, text: String) =
        compose.onNodeWithContentDescription(field).apply { performTextClearance(); performTextInput(text) }

    @Test
    fun buildsANewWorkout() {
        show(null, onDelete = null)
        compose.onNodeWithText("Delete workout").assertDoesNotExist()
        type("Title", "  Pyramid ")
        // Save stays disabled while there are no steps, even with a title typed.
        compose.onNodeWithText("Save").assertIsNotEnabled()
        tap("Add step")
        tap("Distance")
        type("Work", "500")
        type("Rest", "60")
        type("Repeats", "4")
        tap("Add step")
        // A warm-up step takes a time, so 300 is stored as Duration.Time(300) and labelled 5:00.
        tap("Warm-up")
        type("Work", "300")
        // Moving step 2 up puts the warm-up first, and the saved block order follows the on-screen
        // order.
        compose.onNodeWithContentDescription("Move step 2 up").performScrollTo().performClick()
        compose.onNodeWithText("1. Warm-up · 5:00").assertExists()
        compose.onNodeWithText("Save").performClick()
        val workout = saved.single()
        // The title is saved trimmed of its surrounding spaces.
        assertEquals("Pyramid", workout.title)
        assertEquals(
            listOf(
                Block(SegmentRole.WarmUp, Duration.Time(300)),
                Block(SegmentRole.Main, Duration.Distance(500), rest = Duration.Time(60), repeats = 4),
            ),
            workout.blocks,
        )
        // A new workout gets the same instant for createdAt and updatedAt.
        assertEquals(workout.createdAt, workout.updatedAt)
    }

    @Test
    fun editKeepsTheWorkoutAndOffersDelete() {
        val start = Instant.parse("2026-01-02T03:04:05Z")
        val original = WorkoutTemplate(UUID.randomUUID(), "Steady", listOf(Block(work = Duration.Time(1200))), start, start)
        show(original, onDelete = { deleted++ })
        // Tapping the step row opens it for editing; its label shows 1200 seconds as 20:00.
        tap("1. Main · 20:00")
        type("Title", "Steady state")
        type("Work", "1800")
        compose.onNodeWithText("Save").performClick()
        // Only title and blocks change: the id and both timestamps, updatedAt included, are kept
        // from the original.
        assertEquals(original.copy(title = "Steady state", blocks = listOf(Block(work = Duration.Time(1800)))), saved.single())
        tap("Delete workout")
        assertEquals(1, deleted)
    }
}
