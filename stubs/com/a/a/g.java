// Stand-in for the old-platform animation library's reveal animator (no registry serves the
// library): an animation of no length that has already run, so a listener added to it is told at
// once that it started and ended.
package com.a.a;

public class g extends a {
    public void a(a_2 listener) {
        listener.a(this);
        listener.b(this);
    }
}
