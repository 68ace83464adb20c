package com.brasadex.android.edge;

import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

/**
 * Window params for an overlay that is anchored to the top of the screen. extraGravity is OR'd
 * with TOP, and yPos is the offset from the top edge.
 */
public class StatusOverlayParams extends WindowManager.LayoutParams {

        public StatusOverlayParams(int width, int height, int yPos, int extraGravity) {
            this.width = width;
            this.height = height;
            // Overlay windows need the system alert window permission. From Android 8 on an app's
            // overlay must be TYPE_APPLICATION_OVERLAY; TYPE_PHONE is refused.
            this.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            /* Not focusable; touches outside the window go to windows behind it */
            this.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            ;

            this.format = PixelFormat.TRANSLUCENT;
            this.gravity = Gravity.TOP | extraGravity;
            this.y = yPos;
        }
}
