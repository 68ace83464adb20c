// Stand-in for the circular-reveal library's animator wrapper (no registry serves the library): it
// wraps a framework Animator.
package io.codetail.animation;

import android.animation.Animator;
import android.view.animation.Interpolator;

public class SupportAnimator {
    private final Animator animator;

    SupportAnimator(Animator animator) {
        this.animator = animator;
    }

    // whether get() is a framework Animator; it always is here
    public boolean isNativeAnimator() {
        return true;
    }

    public Object get() {
        return animator;
    }

    public void setInterpolator(Interpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    public void setDuration(int duration) {
        animator.setDuration(duration);
    }

    public void start() {
        animator.start();
    }
}
