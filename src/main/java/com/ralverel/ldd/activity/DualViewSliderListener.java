/*
 * When the released slider stops, resizes both dd1 and dd2 in MainActivity's shared window binding
 * to a square. The square's side is the slider's value converted from dp to pixels, and its corner
 * radius is half that side. The change is animated over 500 ms. If MainActivity.windowBinding is
 * null, it returns without doing anything.
 */
package com.ralverel.ldd.activity;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;

import com.google.android.material.slider.Slider;
import com.ralverel.ldd.databinding.TestBinding;

public final class DualViewSliderListener implements Slider.OnSliderTouchListener {
    public final MainActivity activity;
    public DualViewSliderListener(MainActivity context){
        activity = context;
    }

    @Override
    public void onStartTrackingTouch(Slider slider) {
    }

    @Override
    public void onStopTrackingTouch(Slider slider) {
        TestBinding windowBinding = MainActivity.windowBinding;
        if (windowBinding == null) return;
        // This call comes before any params change, so the transition records the starting bounds
        // of both views.
        TransitionManager.beginDelayedTransition(windowBinding.getRoot(),
                new AutoTransition().setDuration(500));
        ConstraintLayout.LayoutParams lp1 = (ConstraintLayout.LayoutParams) windowBinding.dd1.getLayoutParams();
        lp1.width = com.bumptech.glide.DensityUtils.dpToPx(activity.context, slider.getValue());
        lp1.height = com.bumptech.glide.DensityUtils.dpToPx(activity.context, slider.getValue());
        windowBinding.dd1.setLayoutParams(lp1);
        // Shifting right by one halves the pixel side, which rounds the square into a circle; an
        // odd side rounds down, so 101 px gives radius 50.
        windowBinding.dd1.setRadius(com.bumptech.glide.DensityUtils.dpToPx(activity.context,
                slider.getValue()) >> 1);

        // dd2 gets exactly the same size and radius as dd1, so the two views always match after
        // each release.
        ConstraintLayout.LayoutParams lp2 = (ConstraintLayout.LayoutParams) windowBinding.dd2.getLayoutParams();
        lp2.width = com.bumptech.glide.DensityUtils.dpToPx(activity.context, slider.getValue());
        lp2.height = com.bumptech.glide.DensityUtils.dpToPx(activity.context, slider.getValue());
        windowBinding.dd2.setLayoutParams(lp2);
        windowBinding.dd2.setRadius(com.bumptech.glide.DensityUtils.dpToPx(activity.context,
                slider.getValue()) >> 1);
    }
}
