/*
 * ExoPlayer r1 stand-in (not served): audio output errors.
 */
package com.google.android.exoplayer.audio;

public final class AudioTrack {
    /**
     * Never built here; ExoPlayer's AudioTrack plays audio.
     */
    private AudioTrack() {
    }

    public static final class InitializationException extends Exception {
        public InitializationException(String message) {
            super(message);
        }
    }

    public static final class WriteException extends Exception {
        public WriteException(String message) {
            super(message);
        }
    }
}
