// The start command's launcher (README): runs MasterKi in its host here, Robolectric, with the
// stand-ins. It registers the AnkiDroid stand-in with a deck of due cards, grants its permission,
// starts the backend and AnkiWeb stand-ins, launches MainActivity, prints the texts on screen and
// writes a screenshot to target/masterki-home.png. Not part of the app.
package com.melmeria.masterki.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.melmeria.masterki.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @get:Rule val standIns = StandIns()

    @Test
    fun run() {
        standIns.addDeck("Spanish", "gato" to "cat", "perro" to "dog", "sol" to "sun")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Under Robolectric's paused looper, work posted to the main thread runs only when the
        // looper is idled, and not on its own as it would on a device.
        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        println("MasterKi is showing:")
        // Every window: the activity's and any dialog over it, such as the first launch's quick setup.
        val windows = WindowManagerGlobal.getInstance().let { wm -> wm.viewRootNames.map { wm.getRootView(it) } }
        windows.flatMap(::texts).forEach { println("  $it") }
        // Bitmap.createBitmap throws for a width or height of zero, so both are raised to at least
        // 1.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Robolectric places no window, so a dialog is drawn centred over the activity.
        windows.forEach { window ->
            canvas.save()
            if (window !== root) canvas.translate((root.width - window.width) / 2f, (root.height - window.height) / 2f)
            window.draw(canvas)
            canvas.restore()
        }
        val file = File("target/masterki-home.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    private fun texts(view: View): List<String> = when (view) {
        is RootForTest -> semanticsTexts(view)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    private fun semanticsTexts(owner: RootForTest): List<String> {
        fun walk(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
                node.children.flatMap(::walk)
        return walk(owner.semanticsOwner.unmergedRootSemanticsNode)
    }
}
