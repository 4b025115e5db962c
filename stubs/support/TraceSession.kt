/*
 * Stand-in for the permission helper's request session: the activity that asks for a permission.
 */
package support

import android.app.Activity

class TraceSession(val mode: Int, val activity: Activity)
