package dev.telneria.tftoverlay

import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun listsBundledComps() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<LinearLayout>(R.id.comp_list)
        val names = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.comp_name).text.toString() }
        assertEquals(listOf("Sky Fire", "Iron Wall"), names)
    }
}
