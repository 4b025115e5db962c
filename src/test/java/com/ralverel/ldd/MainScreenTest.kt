/*
 * Launches the main screen with its update check answered locally and checks its title, switches
 * that follow overlay permission and the accessibility service on resume, cards that open
 * settings, the service's static handle, the floating button that shows and removes the overlay,
 * and sliders that resize it. TaskService.service is static, so it is reset after every test to
 * keep one test's connection from leaking into the next. Expected sizes are slider dp values
 * converted with DensityUtils.dpToPx.
 */
package com.ralverel.ldd

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.widget.ImageButton
import com.bumptech.glide.DensityUtils
import com.google.android.material.slider.Slider
import com.ralverel.ldd.activity.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun connectService(): TaskService {
        val service = Robolectric.buildService(TaskService::class.java).create().get()
        // The declared method is looked up on AccessibilityService and opened by reflection;
        // invoke still dispatches to TaskService's override, which stores the instance.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        return service
    }

    /**
     * Expected pixel size for a slider's current dp value.
     */
    private fun px(slider: Slider) = DensityUtils.dpToPx(app, slider.value)

    @After
    fun disconnect() {
        TaskService.service = null
    }

    @Test
    fun launcherShowsTitleAndSubtitle() {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launcher.component!!.className)
        val binding = launchMain().get().binding
        assertEquals("灵动吊", binding.ctl.title)
        assertEquals("你有你的灵动岛，我有我的灵动吊", binding.ctl.subtitle)
    }

    @Test
    fun switchesFollowPermissionAndServiceOnResume() {
        val controller = launchMain()
        val binding = controller.get().binding
        // Both switches are off at launch, since no overlay permission is granted and no service
        // is connected.
        assertFalse(binding.windowSwitch.isChecked)
        assertFalse(binding.AccessibilitySwitch.isChecked)
        ShadowSettings.setCanDrawOverlays(true)
        connectService()
        // Pausing then resuming makes the screen re-read permission and service state into the
        // switches.
        controller.pause().resume()
        assertTrue(binding.windowSwitch.isChecked)
        assertTrue(binding.AccessibilitySwitch.isChecked)
    }

    @Test
    fun cardsOpenOverlayPermissionAndAccessibilitySettings() {
        val activity = launchMain().get()
        // The first card asks for overlay permission for this package, started for a result.
        activity.binding.cardview1.performClick()
        val permission = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, permission.intent.action)
        assertEquals(Uri.parse("package:com.ralverel.ldd"), permission.intent.data)
        activity.binding.cardview2.performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // With nothing to handle the accessibility settings, the general settings open instead.
        shadowOf(activity.application).checkActivities(true)
        // checkActivities(true) makes unresolvable intents fail, so a default settings activity is
        // registered for the fallback to resolve.
        val settings = ComponentName("android", "Settings")
        shadowOf(app.packageManager).addActivityIfNotPresent(settings)
        shadowOf(app.packageManager).addIntentFilterForActivity(settings, IntentFilter(Settings.ACTION_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        activity.binding.cardview2.performClick()
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun taskServiceIsSetWhileConnected() {
        val service = connectService()
        assertSame(service, TaskService.service)
        // Both unbinding and destruction clear the static handle.
        service.onUnbind(Intent())
        assertNull(TaskService.service)
        connectService().onDestroy()
        assertNull(TaskService.service)
    }

    @Test
    fun fabShowsOverlayOnlyWithPermissionAndService() {
        val controller = launchMain()
        var binding = controller.get().binding
        // Without permission, or with permission but no service, a click leaves the button
        // collapsed and shows nothing.
        binding.fab.performClick()
        assertFalse(binding.fab.isExtended)
        ShadowSettings.setCanDrawOverlays(true)
        binding.fab.performClick()
        assertFalse(binding.fab.isExtended)

        connectService()
        // With all four sliders at 50 dp, each overlay size below is expected at 50 dp in pixels.
        for (slider in listOf(binding.seekbar, binding.seekbar1, binding.seekbar2, binding.seekbar3)) slider.value = 50f
        binding.fab.performClick()
        // Idling runs what the click posted to the main looper before the overlay is checked.
        shadowOf(Looper.getMainLooper()).idle()
        val overlay = MainActivity.windowBinding
        assertTrue(overlay.root.isAttachedToWindow)
        assertTrue(binding.fab.isExtended)
        assertEquals("运行中", binding.fab.text.toString())
        assertEquals(R.drawable.ic_stop, shadowOf(binding.fab.icon).createdFromResId)
        // seekbar1 sets the main card's width, seekbar2 its height, seekbar dd2's width and
        // seekbar3 the height of tt.
        assertEquals(px(binding.seekbar1), overlay.cardview.layoutParams.width)
        assertEquals(px(binding.seekbar2), overlay.cardview.layoutParams.height)
        assertEquals(px(binding.seekbar), overlay.dd2.layoutParams.width)
        assertEquals(px(binding.seekbar3), overlay.tt.layoutParams.height)

        // A recreated screen keeps the shown overlay, so its button still removes it.
        binding = controller.recreate().get().binding
        assertSame(overlay, MainActivity.windowBinding)
        assertTrue(binding.fab.isExtended)
        binding.fab.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(overlay.root.isAttachedToWindow)
        assertFalse(binding.fab.isExtended)
        assertEquals(R.drawable.ic_play, shadowOf(binding.fab.icon).createdFromResId)
    }

    @Test
    fun releasedSlidersResizeOverlay() {
        val binding = launchMain().get().binding
        val overlay = MainActivity.windowBinding
        for (slider in listOf(binding.seekbar, binding.seekbar1, binding.seekbar2, binding.seekbar3)) {
            // Touching at 80% of the width moves each slider there; releasing it is what triggers
            // the resize.
            val x = slider.width * 0.8f
            val y = slider.height / 2f
            val time = SystemClock.uptimeMillis()
            slider.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
            slider.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        }
        // The overlay binding exists from launch, so releasing sliders resizes it before any
        // button click.
        assertEquals(px(binding.seekbar), overlay.dd1.layoutParams.width)
        assertEquals(px(binding.seekbar), overlay.dd2.layoutParams.height)
        // Each corner radius is half its size, halved by shifting right once: 131 px gives 65.
        assertEquals(px(binding.seekbar).shr(1).toFloat(), overlay.dd2.radius, 0f)
        assertEquals(px(binding.seekbar1), overlay.cardview.layoutParams.width)
        assertEquals(px(binding.seekbar2), overlay.cardview.layoutParams.height)
        assertEquals(px(binding.seekbar2).shr(1).toFloat(), overlay.cardview.radius, 0f)
        assertEquals(px(binding.seekbar3), overlay.tt.layoutParams.width)
        assertEquals(px(binding.seekbar3).shr(1).toFloat(), overlay.tt.radius, 0f)
    }

    @Test
    fun backAndToolbarNavigationFinish() {
        val activity = launchMain().get()
        // Back and the toolbar's navigation button both finish the screen.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        val toolbar = launchMain().get().binding.toolbar
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
        assertTrue((toolbar.context as MainActivity).isFinishing)
    }
}
