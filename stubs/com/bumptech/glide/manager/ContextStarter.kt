/*
 * Stand-in for the permission helper's request starter for a context that is not an activity.
 */
package com.bumptech.glide.manager

import android.content.Context

class ContextStarter(val context: Context)
