/*
 * When the user lets go of a slider, resizes the card view in MainActivity's shared window binding
 * using the main activity's two sliders. seekbar1 sets the width and seekbar2 sets the height,
 * each converted from dp to pixels. A 500 ms auto transition animates the change. Nothing happens
 * while MainActivity.windowBinding is null.
 */
package com.ralverel.ldd.activity;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;

import com.google.android.material.slider.Slider;
import com.ralverel.ldd.databinding.ActivityMainBinding;
import com.ralverel.ldd.databinding.TestBinding;

public final class CardViewSliderListener implements Slider.OnSliderTouchListener {
    public final MainActivity activity;
    public CardViewSliderListener(MainActivity context){
        activity = context;
    }
    @Override
    public void onStartTrackingTouch(Slider slider) {
    }
    @Override
    public void onStopTrackingTouch(Slider slider) {
        TestBinding windowBinding = MainActivity.windowBinding;
        if(windowBinding == null) return;
        // The transition has to start before the layout params change, so it captures the card's
        // old bounds as the animation's start.
        TransitionManager.beginDelayedTransition(windowBinding.getRoot(),new AutoTransition().setDuration(500));
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)windowBinding.cardview.getLayoutParams();
        layoutParams.width = com.bumptech.glide.DensityUtils.dpToPx(activity.context,((ActivityMainBinding)activity.binding).seekbar1.getValue());
        layoutParams.height = com.bumptech.glide.DensityUtils.dpToPx(activity.context,((ActivityMainBinding)activity.binding).seekbar2.getValue());
        windowBinding.cardview.setLayoutParams(layoutParams);
        // The corner radius is half the pixel height, so a card as wide as it is tall shows as a
        // circle; for example, 120 px tall gives radius 60.
        windowBinding.cardview.setRadius(com.bumptech.glide.DensityUtils.dpToPx(activity.context,((ActivityMainBinding)activity.binding).seekbar2.getValue()) >> 1);
    }
}
