// Stand-in for the old-platform animation library's Animator base class and its listener type
// a_2 (no registry serves the library under these names).
package com.a.a;

public abstract class a {
    public interface a_2 {
        // the animation started
        void a(a animation);

        // the animation ended
        void b(a animation);

        // the animation was cancelled
        void c(a animation);
    }
}
