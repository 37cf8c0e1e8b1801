package com.alnebex.panel;

import android.support.v4.view.ViewPager;
import android.view.View;

public class DepthPageTransformer implements ViewPager.PageTransformer {
    private static float MIN_SCALE = 0.75f;

    public void transformPage(View view, float position) {
        view.getWidth();

        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            view.setAlpha(0);

        } else if (position <= 1) { // [-1,1]
            // Modify the default slide transition to shrink the page as well
            view.setAlpha(1 - Math.abs(position));

            // Pages shrink linearly with distance: position 0 gives 1.0, ±0.5 gives 0.875, ±1
            // gives 0.75.
            float scaleFactor = MIN_SCALE
                    + (1 - MIN_SCALE) * (1 - Math.abs(position));
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);

        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(0);
        }
        
        // Applied to every page, including hidden ones. Position 1 rotates -25 degrees and
        // position -1 rotates +25.
        view.setRotationY(position * -25);

    }

}
