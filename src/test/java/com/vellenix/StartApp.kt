package com.vellenix

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View.MeasureSpec
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app against the replacement server seeded from stubs/server/seed.json and pictures its first screens:
 * target/start-login.png (the launcher's login form), then, logged in as ada@example.com, target/start-main.png
 * (the main screen with her entries). Not one of the tests: `mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class StartApp : AppTestCase() {

    @Test
    fun start() {
        File("stubs/server/seed.json").reader().use { server.seed(it) }
        picture(launch(), "start-login.png")
        val main = logIn("ada@example.com", "ada12345")
        waitUntil { shows(main, "Landing page layout") }
        picture(main, "start-main.png")
    }

    /** Lays the window out at the display's size and draws it into target/[name]. */
    private fun picture(activity: Activity, name: String) {
        val view = activity.window.decorView
        val metrics = activity.resources.displayMetrics
        view.measure(MeasureSpec.makeMeasureSpec(metrics.widthPixels, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(metrics.heightPixels, MeasureSpec.EXACTLY))
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target", name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
