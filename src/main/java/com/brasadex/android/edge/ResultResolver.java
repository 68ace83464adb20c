/*
 * Maps a raw result string to an integer result code.
 */
package com.brasadex.android.edge;

public interface ResultResolver {
    int resultCodeFor(String raw);
}
