/*
 * ExoPlayer r1 stand-in (not served): the base of the decoding renderers and their shared events.
 */
package com.google.android.exoplayer;

import android.media.MediaCodec;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

public abstract class MediaCodecTrackRenderer extends TrackRenderer {
    public interface EventListener {
        void onDecoderInitializationError(DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
    }

    public static final class DecoderInitializationException extends Exception {
        public DecoderInitializationException(String message) {
            super(message);
        }
    }

    /**
     * Only the source is taken here; ExoPlayer's constructor also takes a codec selector, DRM
     * manager, handler and listener.
     */
    MediaCodecTrackRenderer(ExtractorSampleSource source) {
        super(source);
    }
}
