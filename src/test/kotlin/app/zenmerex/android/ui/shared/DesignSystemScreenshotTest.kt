/*
 * Draws the app's design gallery and two badges with Robolectric native graphics in a 400 by 2400
 * dp mdpi window, once light and once dark. capture paints the activity's decor view into a
 * bitmap, writes it as a PNG under target/screenshots and fails if the image is all one colour.
 * Dark mode is switched through a state value, so the second capture shows the same content
 * recomposed in the new theme.
 */
package app.zenmerex.android.ui.shared

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import java.io.File
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h2400dp-mdpi")
class DesignSystemScreenshotTest {
    /**
     * The Android variant gives access to the activity, whose window's decor view is drawn.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules = composeRuleChain(compose)

    private fun capture(name: String): Bitmap {
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        // At mdpi one dp is one pixel, so the bitmap is 400 by 2400 pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File("target/screenshots/$name.png")
        // The folder is relative to the working directory and is created when missing.
        out.parentFile!!.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val first = bitmap.getPixel(0, 0)
        // Samples every fourth pixel each way (100 by 600 for this window) and counts the sampled
        // rows holding any colour other than the top-left pixel's. Zero means a blank image.
        assertNotEquals(0, (0 until bitmap.height step 4).count { y -> (0 until bitmap.width step 4).any { x -> bitmap.getPixel(x, y) != first } })
        return bitmap
    }

    @Test
    fun galleryAndBadgesRenderInLightAndDark() {
        // State rather than a plain flag, so changing it recomposes the theme in place without a
        // new setContent.
        val dark = mutableStateOf(false)
        compose.setContent {
            AppThemeProvider(dark = dark.value) {
                Column(Modifier.appGround()) {
                    Row(Modifier.padding(AppTheme.Spacing.md), horizontalArrangement = Arrangement.spacedBy(AppTheme.Spacing.sm)) {
                        NumberBadge(3, AppTheme.Palette.accent)
                        NumberBadge(12, AppTheme.Palette.accent, style = NumberBadgeStyle.Outline)
                    }
                    AppComponentGalleryRows()
                }
            }
        }
        compose.onNodeWithText("Drop workout?").assertIsDisplayed()
        val light = capture("gallery-light")
        dark.value = true
        // capture waits for idle first, so this bitmap shows the dark recomposition.
        val night = capture("gallery-dark")
        // The ground follows dark mode: light grey by day, black by night.
        assertTrue(light.getPixel(light.width - 2, light.height / 2) != night.getPixel(night.width - 2, night.height / 2))
    }
}
