package com.brasadex.android.edge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

    /**
     * Splits a saved favourite into its fields: "package:label:index:0" for an app (the apps-only
     * screens write "package:label:index") and "name:number:index:1" for a contact. A label or name
     * may hold colons of its own, so the pieces past the fields' count are joined back into it.
     */
    static String[] splitFavorite(String favorite) {
        List<String> fields = new ArrayList<>(Arrays.asList(favorite.split(":")));
        int last = fields.size() - 1;
        // a type, 0 or 1, comes after the index
        boolean typed = last >= 3 && fields.get(last).matches("[01]") && fields.get(last - 1).matches("\\d+");
        int text = typed && fields.get(last).equals("1") ? 0 : 1;
        while (fields.size() > (typed ? 4 : 3)) {
            fields.set(text, fields.get(text) + ":" + fields.remove(text + 1));
        }
        return fields.toArray(new String[0]);
    }
}
