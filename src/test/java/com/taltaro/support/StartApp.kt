/*
 * Launches MainActivity under Robolectric with native graphics, prints every visible non-blank
 * text in its window's view tree, then draws the decor view into a bitmap saved as PNG; the server
 * address from Harness.agent is printed before the activity is built.
 */
package com.taltaro.support

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): the agent stand-in on 127.0.0.1, MainActivity launched as Android would,
 * its texts printed and a screenshot in target/screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    /**
     * Walks the tree depth-first in child order; a view that is not VISIBLE drops its whole
     * subtree, so texts inside hidden containers are never printed.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun start() {
        println("Server: ${Harness.agent.base}")
        val root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        texts(root).filter(String::isNotBlank).forEach { println("| $it") }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The target folder must already exist, since File.outputStream does not create missing
        // directories.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Bildschirmfoto: target/screen.png")
    }
}
