/*
 * Stand-in for the runtime-permission helper library that MainActivity uses: checks a permission
 * and opens the screen where the user grants the overlay permission.
 */
package permission

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.bumptech.glide.manager.ContextStarter
import support.TraceSession

class PermissionChecker {
    /** SYSTEM_ALERT_WINDOW is granted when the app may draw overlays; others as the system says. */
    fun isGranted(context: Context, permission: String): Boolean =
        if (permission == Manifest.permission.SYSTEM_ALERT_WINDOW) Settings.canDrawOverlays(context)
        else ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    companion object {
        @JvmField
        val HANDLER = PermissionChecker()
    }
}

object PermissionIntents {
    const val REQUEST_CODE = 1025

    /** The overlay permission screen of this package. */
    fun getSmartPermissionIntent(context: Context, permissions: List<String>): Intent =
        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName))
}

object ActivityStarter {
    fun startFromActivity(session: TraceSession, intent: Intent) =
        session.activity.startActivityForResult(intent, PermissionIntents.REQUEST_CODE)

    fun startFromContext(holder: ContextStarter, intent: Intent) = holder.context.startActivity(intent)
}
