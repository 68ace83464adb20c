// Stand-in for the circular-reveal library's animator factory (no registry serves the library):
// it hands on to the framework's ViewAnimationUtils.createCircularReveal.
package io.codetail.a;

import android.view.View;
import android.view.ViewAnimationUtils;

public class e {
    public static b a(View view, int centerX, int centerY, float startRadius, float endRadius) {
        return new b(ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius));
    }
}
