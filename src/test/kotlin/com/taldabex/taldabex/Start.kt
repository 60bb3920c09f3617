/*
 * Opens polygon with extras taken from system properties and prints the resulting view tree, one
 * line per view, indented two spaces per level of nesting.
 */
package com.taldabex.taldabex

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start, not a test: `mvn -B test -Dtest=Start -DImgUrl=… -Dwidth=… -Dheight=…` starts polygon under
 * Robolectric with those extras, as Android starts it, and prints what the opened screen holds.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val intent = Intent(RuntimeEnvironment.getApplication(), polygon::class.java)
        // Each extra is put only when its property is set, so a missing property leaves the extra
        // absent from the intent. Integer.getInteger gives null for an absent or non-numeric
        // value.
        System.getProperty("ImgUrl")?.let { intent.putExtra("ImgUrl", it) }
        Integer.getInteger("width")?.let { intent.putExtra("width", it) }
        Integer.getInteger("height")?.let { intent.putExtra("height", it) }
        val activity = Robolectric.buildActivity(polygon::class.java, intent).setup().get()
        println("${activity.localClassName} opened with ${intent.extras ?: "no extras"}")
        print(activity.window.decorView, "")
    }

    private fun print(view: View, indent: String) {
        // Views without an id print no # part.
        val id = if (view.id == View.NO_ID) "" else " #" + view.resources.getResourceEntryName(view.id)
        val text = (view as? TextView)?.let { " \"${it.text}\"" } ?: ""
        println("$indent${view.javaClass.simpleName}$id$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent  ")
    }
}
