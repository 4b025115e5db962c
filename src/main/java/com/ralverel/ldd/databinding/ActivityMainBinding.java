/*
 * Wraps the inflated activity_main tree and looks up each named child once, so the main screen
 * reaches its toolbar, switches, cards, button and sliders through fields. inflate is the only way
 * in: it inflates the layout detached, then the private constructor casts the root and fills every
 * field. BaseActivity finds inflate by reflection through its name and single LayoutInflater
 * parameter, then shows getRoot() as the content view, so renaming inflate or changing its
 * parameters breaks every screen built on this binding.
 */
package com.ralverel.ldd.databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;
import com.ralverel.ldd.R;

/**
 * View binding of layout activity_main, written as the view binding generator would write it.
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * The constructor casts the inflated root to this type, so a layout whose root is another view
     * class fails with ClassCastException at inflate time.
     */
    private final CoordinatorLayout rootView;
    public final MaterialToolbar toolbar;
    public final CollapsingToolbarLayout ctl;
    public final MaterialSwitch windowSwitch;
    public final MaterialSwitch AccessibilitySwitch;
    public final MaterialCardView cardview1;
    public final MaterialCardView cardview2;
    public final ExtendedFloatingActionButton fab;
    public final Slider seekbar;
    public final Slider seekbar1;
    public final Slider seekbar2;
    public final Slider seekbar3;

    /**
     * findViewById returns null for an id the layout lacks, and no field is checked, so such a
     * field stays null until first use.
     */
    private ActivityMainBinding(View root) {
        rootView = (CoordinatorLayout) root;
        toolbar = root.findViewById(R.id.toolbar);
        ctl = root.findViewById(R.id.ctl);
        windowSwitch = root.findViewById(R.id.windowSwitch);
        AccessibilitySwitch = root.findViewById(R.id.AccessibilitySwitch);
        cardview1 = root.findViewById(R.id.cardview1);
        cardview2 = root.findViewById(R.id.cardview2);
        fab = root.findViewById(R.id.fab);
        seekbar = root.findViewById(R.id.seekbar);
        seekbar1 = root.findViewById(R.id.seekbar1);
        seekbar2 = root.findViewById(R.id.seekbar2);
        seekbar3 = root.findViewById(R.id.seekbar3);
    }

    @Override
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // With no parent, the root gets no layout params from its XML; setContentView supplies
        // them once BaseActivity shows it.
        return new ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false));
    }
}
