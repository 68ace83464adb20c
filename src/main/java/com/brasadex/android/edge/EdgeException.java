/*
 * Checked exception with an optional message and no extra state.
 */
package com.brasadex.android.edge;

public class EdgeException extends Exception {

    public EdgeException() {
    }

    public EdgeException(String msg) {
        super(msg);
    }
}
