// Stand-in for the circular-reveal library's animator factory (no registry serves the library):
// it hands on to the framework's ViewAnimationUtils.createCircularReveal.
package io.codetail.animation;

import android.view.View;

public class ViewAnimationUtils {
    public static SupportAnimator createCircularReveal(View view, int centerX, int centerY, float startRadius, float endRadius) {
        return new SupportAnimator(android.view.ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius));
    }
}
