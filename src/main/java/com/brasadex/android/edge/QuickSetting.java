package com.brasadex.android.edge;

import android.graphics.drawable.Drawable;

/**
 * A quick-setting tile, or a navigation or media button of the card.
 */
class QuickSetting {
    // The tile name that the user sees; tiles are matched by it.
    String name;
    // The name of the tile's drawable.
    String iconName;
    Drawable icon;
    // whether this tile is selected from grid
    boolean selected = false;
    // whether the tile is being dragged in edit mode
    boolean dragging = false;
    // whether a drag has moved the tile aside
    boolean shifted = false;
}
