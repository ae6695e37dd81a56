/*
 * Walks the app from the login screen to the main screen by waiting on shown texts instead of
 * asserting; every wait sits in runCatching, so a slow step still lets the run reach the
 * screenshot.
 */
package si.peldero.facility

import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import si.peldero.facility.AppHost.screenText
import si.peldero.facility.AppHost.visible
import si.peldero.facility.login.LoginActivity

/**
 * The start command (README): runs the app as Android starts it, under Robolectric, against the stand-ins
 * and their example data; logs in as -Drun.user / -Drun.password (the example maid by default), prints
 * the texts of each screen it passes and writes the main screen to target/main-screen.jpg (the app's own
 * ScreenshotLib). Asserts nothing; `mvn test` leaves it out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun : AppTest() {

    @Test
    fun run() {
        println("login screen: " + AppHost.start(LoginActivity::class.java).get().screenText())
        val main = AppHost.main(System.getProperty("run.user", "maid"), System.getProperty("run.password", "secret"))
        // More than four texts on the main screen counts as the spaces having loaded. A timeout is
        // swallowed and the run goes on.
        runCatching { AppHost.await("the spaces", 10000) { main.screenText().size > 4 } }
        println("main screen: " + main.screenText())
        // The loading overlay hides 700 ms after loading stops (a delayed post): the clock runs past it first.
        runCatching { AppHost.await("the loading overlay gone", 10000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); !main.visible(R.id.loading_layout) } }
        // Taken last, after the overlay wait, so the image shows the screen without the loading
        // layer.
        ScreenshotLib.takeScreenshot(main, File("target/main-screen.jpg"))
    }
}
