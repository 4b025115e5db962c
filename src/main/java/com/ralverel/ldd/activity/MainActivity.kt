/*
 * Hosts a settings screen for a screen overlay that is drawn through the accessibility service
 * held in TaskService.service. Two switches show whether the overlay permission is granted and
 * whether the service is running, two cards open the matching system pages, and the FAB adds or
 * removes the overlay root held in the companion's windowBinding. Because windowBinding lives in
 * the companion, it outlives a recreated activity. showFloat needs windowBinding inflated and the
 * service present, then queues applyFloatSize, which reads four sliders to size the overlay's
 * views. initActivity also starts an asynchronous GET whose reply goes to UpdateChecker.
 */
package com.ralverel.ldd.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.webkit.WebSettings

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager

import com.bumptech.glide.DensityUtils
import com.bumptech.glide.manager.ContextStarter
import com.gyf.immersionbar.ImmersionBar
import com.ralverel.ldd.R
import com.ralverel.ldd.TaskService
import com.ralverel.ldd.base.BaseActivity
import com.ralverel.ldd.databinding.ActivityMainBinding
import com.ralverel.ldd.databinding.TestBinding

import support.TraceSession

import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request

import permission.ActivityStarter
import permission.PermissionChecker
import permission.PermissionIntents

import network.HttpManager

/**
 * 主界面类，负责管理应用的主要UI和用户交互。
 *
 * 该类实现了一个悬浮球 (Floating Ball) 的管理界面。
 */
class MainActivity : BaseActivity<ActivityMainBinding>() {
    /**
     * State here is shared by every instance of the activity, so the overlay binding survives when
     * the activity is recreated.
     */
    companion object {
        /**
         * Assigned only in initActivity; reading it earlier throws, which overlayShown avoids by
         * checking isInitialized first.
         */
        lateinit var windowBinding:TestBinding

        /** Whether the overlay root is attached to a window, that is, shown. */
        private val overlayShown get() = ::windowBinding.isInitialized && windowBinding.getRoot().isAttachedToWindow
    }

    /**
     * 检查悬浮窗权限是否已授予。
     * @return 如果已授予则返回true，否则返回false。
     */
    private fun checkPermission(): Boolean {
        // all() needs every listed permission granted; with the single overlay entry added below,
        // the result equals that one permission's grant state.
        val neededPermissions = mutableListOf<String>()
        neededPermissions.add(Manifest.permission.SYSTEM_ALERT_WINDOW) // 悬浮窗权限
        val handler = PermissionChecker.HANDLER
        // 检查是否有未授予的权限
        return if (neededPermissions.isNotEmpty()) {
            neededPermissions.all { PermissionChecker.HANDLER.isGranted(this, it) }
        } else {
            false
        }
    }
    
    /**
     * 返回上一页。
     * @param view 触发该事件的View。
     */
    private fun navigateBack(view: View) {
        onBackPressed()
    }
    
    /**
     * 请求悬浮窗权限。
     * @param view 触发该事件的View。
     */
    private fun requestOverlay(view: View) {
        val context = this.context
        val permissions = arrayOf(Manifest.permission.SYSTEM_ALERT_WINDOW) // 悬浮窗权限
        val requestCode = PermissionIntents.REQUEST_CODE
        val neededPermissions = ArrayList<String>(1)
        neededPermissions.add(permissions[0])
        // 沿ContextWrapper向上查找所在的Activity
        var current: Context? = context
        var activity: Activity? = null
        // Each pass unwraps one ContextWrapper layer; a context that is neither an Activity nor a
        // wrapper ends the loop with activity still null.
        while (current != null) {
            if (current is Activity) {
                activity = current
                break
            }
            current = if (current is ContextWrapper) current.baseContext else null
        }
        // When an Activity is found, the permission intent is launched from it; otherwise the
        // plain-context path below is taken.
        if (activity != null) {
            val intent = PermissionIntents.getSmartPermissionIntent(activity, neededPermissions)
            ActivityStarter.startFromActivity(TraceSession(24, activity), intent)
        } else {
            val intent = PermissionIntents.getSmartPermissionIntent(context, neededPermissions)
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK,
            // because there is no existing task for it to join.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ActivityStarter.startFromContext(ContextStarter(context), intent)
        }
    }
    
    /**
     * 打开无障碍服务设置页面。
     * @param view 触发该事件的View。
     */
    private fun openAccessibility(view: View) {
        // If the accessibility settings screen cannot be started, any exception falls back to the
        // general settings page.
        try {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        } catch (ignored: Exception) {
            startActivity(Intent(Settings.ACTION_SETTINGS))
            ignored.printStackTrace()
        }
    }
    
    /**
     * 核心功能：切换悬浮窗的显示/隐藏，并更新FAB的状态。
     * @param view 触发该事件的View。
     */
    private fun onFabClick(v: View) {
        // The FAB's extended state doubles as the "overlay shown" flag. Only the success path
        // below and initActivity, for an overlay still shown, extend it; this branch always
        // shrinks it.
        if (binding.fab.isExtended()) {
            // 悬浮窗正在运行，点击后停止它
            binding.fab.icon = ContextCompat.getDrawable(context, R.drawable.ic_play)
            binding.fab.shrink()
            val accessibilityService = TaskService.service
            if (accessibilityService != null) {
                // Uses the service's WindowManager because showFloat added the root through that
                // same manager.
                val windowManager = accessibilityService.getSystemService(WINDOW_SERVICE) as WindowManager
                try {
                    // removeViewImmediate detaches the root synchronously; an exception, for
                    // example when the root is not attached, is only logged.
                    windowManager.removeViewImmediate(windowBinding.getRoot());
                } catch (e: Exception){
                    e.printStackTrace()
                }
            }
        } else {
            // 悬浮窗未运行，点击后启动它
            if (checkPermission()) {
                val accessibilityService = TaskService.service
                if (accessibilityService != null) {
                    binding.fab.text = "运行中"
                    binding.fab.icon = ContextCompat.getDrawable(context, R.drawable.ic_stop)
                    // Extending the FAB marks the overlay as shown, so the next click takes the
                    // removal branch.
                    binding.fab.extend()
                    showFloat()
                }
            }
        }
    }
    
    /**
     * 根据滑块设置应用悬浮球的尺寸。
     * 使用动画使尺寸变化更平滑。
     */
    private fun applyFloatSize() {
        // beginDelayedTransition captures the layout changes made below, before the next frame,
        // and animates them over 500 ms on the overlay root.
        val transition = AutoTransition()
        transition.setDuration(500)
        TransitionManager.beginDelayedTransition(windowBinding.getRoot(), transition)
        // cardview takes its width from seekbar1 and its height from seekbar2.
        var layoutParams = windowBinding.cardview.getLayoutParams() as ConstraintLayout.LayoutParams
        layoutParams.width = DensityUtils.dpToPx(context, binding.seekbar1.getValue())
        layoutParams.height = DensityUtils.dpToPx(context, binding.seekbar2.getValue())
        windowBinding.cardview.setLayoutParams(layoutParams)
        // shr(1) halves the height in pixels, giving fully rounded ends; it is integer halving, so
        // an odd height of 41 px gives a radius of 20.
        windowBinding.cardview.setRadius(DensityUtils.dpToPx(context, binding.seekbar2.getValue()).shr(1).toFloat())

        // dd1 and dd2 are both set square from seekbar, and a radius of half the side makes their
        // corners meet in a circle.
        layoutParams = windowBinding.dd1.getLayoutParams() as ConstraintLayout.LayoutParams
        layoutParams.width = DensityUtils.dpToPx(context, binding.seekbar.getValue())
        layoutParams.height = DensityUtils.dpToPx(context, binding.seekbar.getValue())
        windowBinding.dd1.setLayoutParams(layoutParams)
        windowBinding.dd1.setRadius(DensityUtils.dpToPx(context, binding.seekbar.getValue()).shr(1).toFloat())

        layoutParams = windowBinding.dd2.getLayoutParams() as ConstraintLayout.LayoutParams
        layoutParams.width = DensityUtils.dpToPx(context, binding.seekbar.getValue())
        layoutParams.height = DensityUtils.dpToPx(context, binding.seekbar.getValue())
        windowBinding.dd2.setLayoutParams(layoutParams)
        windowBinding.dd2.setRadius(DensityUtils.dpToPx(context, binding.seekbar.getValue()).shr(1).toFloat())

        // tt is sized the same way from seekbar3.
        layoutParams = windowBinding.tt.getLayoutParams() as ConstraintLayout.LayoutParams
        layoutParams.width = DensityUtils.dpToPx(context, binding.seekbar3.getValue())
        layoutParams.height = DensityUtils.dpToPx(context, binding.seekbar3.getValue())
        windowBinding.tt.setLayoutParams(layoutParams)
        windowBinding.tt.setRadius(DensityUtils.dpToPx(context, binding.seekbar3.getValue()).shr(1).toFloat())
    }
    
    /**
     * 核心功能：显示悬浮球。
     * 该方法将悬浮球的布局添加到 Window Manager 中。
     */
    private fun showFloat() {
        // The non-null assertion means this must only run while TaskService.service is set, which
        // onFabClick checks before calling it.
        val wm = TaskService.service!!.getSystemService(WINDOW_SERVICE) as WindowManager
        val params = WindowManager.LayoutParams()
        // Display height plus the status bar height, together with FLAG_LAYOUT_IN_SCREEN and
        // FLAG_LAYOUT_NO_LIMITS, lets the window reach over the status bar area.
        params.height = wm.defaultDisplay.height + ImmersionBar.getStatusBarHeight(getApplicationContext())
        // TYPE_ACCESSIBILITY_OVERLAY exists from API 22 and is added through an accessibility
        // service's WindowManager; older versions use a toast window type instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            params.type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
        } else {
            params.type = WindowManager.LayoutParams.TYPE_TOAST
        }
        params.format = PixelFormat.TRANSLUCENT
        // NOT_TOUCHABLE and NOT_FOCUSABLE pass every touch and key event through to the apps
        // below, so the overlay is display-only.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or WindowManager.LayoutParams.FLAG_FULLSCREEN
        params.gravity = Gravity.TOP
        // Adding a root that is already attached throws; onFabClick reaches this only while the
        // FAB is shrunk.
        wm.addView(windowBinding.getRoot(), params)
        // Posted rather than called directly, so the resize runs on a later pass of this thread's
        // looper, after addView has attached the root.
        Handler().postDelayed({ applyFloatSize() }, 0)
    }

    override fun initActivity(savedInstanceState: Bundle?) {
        val immersionBar = ImmersionBar.with(this)
        immersionBar.titleBar(binding.toolbar)
        immersionBar.statusBarColor(android.R.color.transparent)
        immersionBar.navigationBarColor(R.color.navigation_bar_color)
        immersionBar.statusBarDarkFont(resources.configuration.uiMode != 33)
        immersionBar.navigationBarDarkIcon(resources.configuration.uiMode != 33)
        immersionBar.init()
        setSupportActionBar(binding.toolbar)
        binding.ctl.title = "灵动吊"
        binding.ctl.subtitle = "你有你的灵动岛，我有我的灵动吊"
        binding.toolbar.setNavigationOnClickListener { navigateBack(it) }
        // Replaced unless its root is still shown, so that a recreated activity can still remove
        // that root; later show and remove calls act on whichever root is current.
        if (!overlayShown) windowBinding = TestBinding.inflate(LayoutInflater.from(context))
         // The switches only reflect status; onResume refreshes them after the user returns from
         // the system pages.
         binding.windowSwitch.setChecked(checkPermission())
         binding.AccessibilitySwitch.setChecked(TaskService.service != null)
         binding.cardview1.setOnClickListener { requestOverlay(it) }
         binding.cardview2.setOnClickListener { openAccessibility(it) }
         // A root still shown by an earlier instance restores the running look; the FAB is not
         // shrunk, so isExtended reports running and the next click removes that root.
         if (overlayShown) {
             binding.fab.text = "运行中"
             binding.fab.icon = ContextCompat.getDrawable(context, R.drawable.ic_stop)
         } else binding.fab.shrink()
         binding.fab.setOnClickListener { onFabClick(it) }
        // The WebView default user agent is sent as the request's only header.
        val agent = WebSettings.getDefaultUserAgent(context)
        var headers = mutableMapOf<String, String>()
        headers.put("User-Agent", agent)
        val requestBuilder = Request.Builder()
        requestBuilder.url("https://sample-team.example/api/user/sample-team/project/app/shared-depot/app/git/blob/master/app")
        // 移除类型为Any的tag
        requestBuilder.tag(null)
        val headersBuilder = Headers.Builder()
        // This check is always true here because one entry was added above; each map entry becomes
        // one header.
        if (headers.isNotEmpty()) {
            for (name in headers.keys) {
                headersBuilder.add(name, headers[name] as String)
            }
            requestBuilder.headers(headersBuilder.build())
        }
        val callback = UpdateChecker(this)
        // A GET with a null body.
        requestBuilder.method("GET", null)
        val request = requestBuilder.build()
        // The request uses the shared client obtained from HttpManager.
        val client = HttpManager.getInstance().client as OkHttpClient
        val call = client.newCall(request)
        val manager = HttpManager.getInstance()
        // Asynchronous; the result arrives through UpdateChecker, which holds this activity.
        call.enqueue(HttpManager(14, manager, callback))
        // Each slider gets a listener holding this activity: seekbar drives the two square views,
        // seekbar1 and seekbar2 drive the cardview, and seekbar3 drives tt, matching the values
        // applyFloatSize reads.
        binding.seekbar.addOnSliderTouchListener(DualViewSliderListener(this@MainActivity));
        binding.seekbar1.addOnSliderTouchListener(CardViewSliderListener(this@MainActivity));
        binding.seekbar2.addOnSliderTouchListener(CardViewSliderListener(this@MainActivity));
        binding.seekbar3.addOnSliderTouchListener(TtSliderListener(this@MainActivity));
    }
    
    /**
     * super is not called here, and this annotation suppresses the lint check for that.
     */
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        // finishAffinity finishes this activity and every activity below it in the task with the
        // same affinity, so Back leaves the app rather than returning to an earlier screen.
        finishAffinity()
    }
    
    /**
     * Refreshes both switches each time the activity comes back to the foreground, such as after
     * the user grants the permission or enables the service.
     */
    override fun onResume() {
        super.onResume()
         binding.windowSwitch.setChecked(checkPermission())
         binding.AccessibilitySwitch.setChecked(TaskService.service != null)
    }
}
