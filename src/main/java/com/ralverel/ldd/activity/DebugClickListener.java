/*
 * Sends each click to one of two static DebugActivity handlers, chosen by the mode fixed at
 * construction: 0 goes to onToggleClick, and every other value goes to onNavigateClick.
 */
package com.ralverel.ldd.activity;

import android.view.View;

public final class DebugClickListener implements View.OnClickListener {
    public final int mode;
    public final DebugActivity activity;
    
    public DebugClickListener(DebugActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0: DebugActivity.onToggleClick(activity, v); return;
            default: DebugActivity.onNavigateClick(activity, v); return;
        }
    }
}
