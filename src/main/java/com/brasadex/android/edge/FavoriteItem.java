package com.brasadex.android.edge;

/**
 * An entry of the favourites row: an app or a contact.
 */
abstract class FavoriteItem {
    // whether the entry is being dragged in edit mode
    boolean dragging = false;
    // whether a drag has moved the entry aside
    boolean shifted = false;
    // The label or name that identifies the dragged entry
    String dragKey;

    public abstract boolean isLaunchable();

    public abstract boolean isContact();
}
