package io.github.quatetix.notes

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.github.quatetix.stubs.AndroidKeyStoreStub
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The host's part and no more: starts MainActivity under Robolectric, prints the texts on the
 * screen and writes target/start.png. Run: mvn test -Dtest=StartExample
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    init {
        AndroidKeyStoreStub.install()
    }

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        app.waitForIdle()
        println(app.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE).lines().filter { "Text = " in it || "ContentDescription = " in it }.joinToString("\n") { it.substringAfter(" = ").trim() })
        val view = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote target/start.png")
    }
}
