/*
 * Builds window parameters for an overlay that sits above other apps, never takes focus and
 * darkens everything behind it. Width and height are used as given, so LayoutParams constants such
 * as MATCH_PARENT work as well as pixel sizes.
 */
package com.brasadex.android.edge;

import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

public class DimOverlayParams extends WindowManager.LayoutParams {

        public DimOverlayParams(int width, int height) {
            this.width = width;
            this.height = height;
            // From Android 8 on an app's overlay must be TYPE_APPLICATION_OVERLAY; TYPE_PHONE is refused.
            this.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            /* Not focusable, dims windows behind it */
            this.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND
            ;

            this.format = PixelFormat.TRANSLUCENT;
            this.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // Takes effect only because FLAG_DIM_BEHIND is set above; 0 leaves windows behind
            // untouched and 1 makes them fully dark, so 0.85 leaves them faintly visible.
            this.dimAmount = 0.85F;
        }
}
