/*
 * ExoPlayer r1 stand-in (not served): the format of a loaded chunk.
 */
package com.google.android.exoplayer.chunk;

public final class Format {
    private Format() {
    }
}
