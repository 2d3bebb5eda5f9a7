/*
 * ExoPlayer r1 stand-in (not served): a buffer allocator.
 */
package com.google.android.exoplayer.upstream;

public interface Allocator {
}
