/*
 * When the slider is released, turns the tt view in MainActivity's shared window binding into a
 * square whose side is the slider's value in dp. Its radius is half that side, and the change is
 * animated over 500 ms. It does nothing while MainActivity.windowBinding is null.
 */
package com.ralverel.ldd.activity;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;

import com.google.android.material.slider.Slider;
import com.ralverel.ldd.databinding.TestBinding;

public final class TtSliderListener implements Slider.OnSliderTouchListener {

    public final MainActivity activity;
    public TtSliderListener(MainActivity context){
        activity = context;
    }

    @Override
    public void onStartTrackingTouch(Slider ttslider) {

    }

    @Override
    public void onStopTrackingTouch(Slider ttslider) {
        TestBinding windowBinding = MainActivity.windowBinding;
        if (windowBinding == null) return;
        // Started before the params change, so the transition animates from the old size to the
        // new one.
        TransitionManager.beginDelayedTransition(windowBinding.getRoot(),
                new AutoTransition().setDuration(500));
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) windowBinding.tt.getLayoutParams();
        layoutParams.width = com.bumptech.glide.DensityUtils.dpToPx(activity.context, ttslider.getValue());
        layoutParams.height = com.bumptech.glide.DensityUtils.dpToPx(activity.context, ttslider.getValue());
        windowBinding.tt.setLayoutParams(layoutParams);
        // Half the pixel side, so the square renders round; 80 px gives radius 40.
        windowBinding.tt.setRadius(com.bumptech.glide.DensityUtils.dpToPx(activity.context,
                ttslider.getValue()) >> 1);
    }
}
