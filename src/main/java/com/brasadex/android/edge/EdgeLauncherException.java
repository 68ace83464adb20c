/*
 * Checked exception type for launcher failures, with an optional message.
 */
package com.brasadex.android.edge;

public class EdgeLauncherException extends Exception {
    public EdgeLauncherException() {}
    public EdgeLauncherException(String message) {
        super(message);
    }
}
