// Stand-in for the circular-reveal library's animator wrapper (no registry serves the library): it
// wraps a framework Animator.
package io.codetail.a;

import android.animation.Animator;
import android.view.animation.Interpolator;

public class b {
    private final Animator animator;

    b(Animator animator) {
        this.animator = animator;
    }

    // whether b() is a framework Animator; it always is here
    public boolean a() {
        return true;
    }

    public Object b() {
        return animator;
    }

    public void a(Interpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    public void a(int duration) {
        animator.setDuration(duration);
    }

    // starts the animation
    public void c() {
        animator.start();
    }
}
