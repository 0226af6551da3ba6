/*
 * Covers ToastHelper and the Kotlin extension helpers under Robolectric, with the app context set
 * in Globals before each test. The toast test checks the text, duration, gravity and offset of
 * shown toasts. It also shows that the posted variant waits for the main looper, that a quick
 * second short toast is dropped, and that nothing shows without a context. The other test checks
 * resource lookups with and without a context, number formatting, lenient parsing with defaults,
 * text cutting, and that mutableLazy runs its initializer at most once, or never when assigned
 * first.
 */
package com.pelbenix.util.kotlin

import android.os.Looper
import android.view.Gravity
import android.widget.Toast
import com.pelbenix.sensez.R
import com.pelbenix.util.Globals
import com.pelbenix.util.util.ToastHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HelpersTest {

    @Before
    fun setUp() {
        // Both tests set the context to null partway through, so it is restored here before every
        // test.
        Globals.setAppContext(RuntimeEnvironment.getApplication())
    }

    @Test
    fun toastsShowTextOnceAndFromAnyThread() {
        ToastHelper.showToastLong("Saved")
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
        ToastHelper.showToastShort(R.string.calibrationRunning, Gravity.TOP, 0, 40)
        assertEquals(Gravity.TOP, ShadowToast.getLatestToast().gravity)
        assertEquals(40, ShadowToast.getLatestToast().yOffset)

        // The posted toast appears once the main looper runs.
        ToastHelper.showToastLongSave(R.string.app_name)
        // Still two right after the call, because the toast is only posted; it shows once the
        // looper idles.
        assertEquals(2, ShadowToast.shownToastCount())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Sensez", ShadowToast.getTextOfLatestToast())

        // A second short toast within 500 ms is dropped.
        ToastHelper.showToastShort("one")
        ToastHelper.showToastShort("two")
        assertEquals("one", ShadowToast.getTextOfLatestToast())
        // Four toasts in all: the two shown directly, the posted one, and "one".
        assertEquals(4, ShadowToast.shownToastCount())

        Globals.setAppContext(null)
        ToastHelper.showToastLong(R.string.app_name)
        // With no app context the call shows nothing and does not throw.
        assertEquals(4, ShadowToast.shownToastCount())
    }

    @Test
    fun resourcesNumbersAndMutableLazy() {
        assertEquals("Sensez", R.string.app_name.getString())
        assertEquals("Location provider gps disabled", R.string.provider_disabled.getString("gps"))
        assertEquals(0xFFD6EAF8.toInt(), R.color.backgroundHighlight.getColor())
        assertEquals("1.01", 1.005.format(2))
        assertEquals("2.5", 2.5f.format(1))
        assertEquals(12, "12".toIntOr())
        // Unparsable text gives the supplied default, 3 here and -1.0 for empty text below.
        assertEquals(3, "x".toIntOr(3))
        var got = -1
        "x".toIntOr { got = it }
        "7".toIntOr { got = it }
        assertEquals(7, got)
        assertEquals(1.5, "1.5".toDoubleOr(), 0.0)
        assertEquals(-1.0, "".toDoubleOr(-1.0), 0.0)
        // sub keeps at most the given number of leading characters and returns shorter text whole.
        assertEquals("abc", "abcdef".sub(3))
        assertEquals("ab", "ab".sub(5))
        // Fifty draws of randomInt(3) must all land in 0 to 2.
        assertTrue((1..50).map { randomInt(3) }.all { it in 0..2 })

        Globals.setAppContext(null)
        // Without a context the string lookup falls back to text naming the resource id, and the
        // color to the fixed value 0xffaaaaaa.
        assertEquals("Unknown String ${R.string.app_name}", R.string.app_name.getString())
        assertEquals(0xffaaaaaa.toInt(), R.color.backgroundHighlight.getColor())

        var runs = 0
        // runs counts initializer calls. Two reads run it once, assigning replaces the value
        // without running it again, and a property assigned before any read never runs its
        // initializer.
        var value: String by mutableLazy { runs++; "first" }
        assertEquals("first", value)
        assertEquals("first", value)
        value = "second"
        assertEquals("second", value)
        assertEquals(1, runs)
        var never: String by mutableLazy { runs++; "unused" }
        never = "set"
        assertEquals("set", never)
        assertEquals(1, runs)
    }
}
