package com.brasadex.android.edge;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EdgeServiceTest {
    @Test
    public void createAddsLeftStrip() {
        Robolectric.buildService(EdgeService.class).create();
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<android.view.View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        assertEquals(1, views.size());
        assertEquals(Gravity.TOP | Gravity.LEFT, ((WindowManager.LayoutParams) views.get(0).getLayoutParams()).gravity);
    }
}
