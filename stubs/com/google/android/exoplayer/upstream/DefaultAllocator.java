/*
 * ExoPlayer r1 stand-in (not served): the buffer allocator; MediaPlayer keeps its own buffers.
 */
package com.google.android.exoplayer.upstream;

public final class DefaultAllocator implements Allocator {
    public DefaultAllocator(int individualAllocationSize) {
    }
}
