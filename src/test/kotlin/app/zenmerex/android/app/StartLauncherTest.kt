/*
 * Launches MainActivity under Robolectric with native graphics on a fixed 360 × 640 dp xhdpi
 * screen. It draws the window's decor view into a bitmap, saves that bitmap as a PNG, and fails if
 * the frame is one flat colour.
 */
package app.zenmerex.android.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (`mvn -B test -Dtest=StartLauncherTest`): the backend stand-in on loopback, the
 * backend setting pointed at it, MainActivity launched, and what shows saved to target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartLauncherTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshStart()).around(compose)

    @Test
    fun start() {
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        // The bitmap takes the decor view's laid-out size, so it covers the whole window at the
        // configured qualifiers.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File("target/screenshots/start.png")
        // Creates target/screenshots first; without it the output stream would fail when the
        // folder does not exist yet.
        out.parentFile?.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val first = bitmap.getPixel(0, 0)
        // Samples every fourth pixel in both directions and passes as soon as one differs from the
        // top-left pixel, so a blank or single-colour frame fails.
        assertTrue((0 until bitmap.height step 4).any { y -> (0 until bitmap.width step 4).any { x -> bitmap.getPixel(x, y) != first } })
    }
}
