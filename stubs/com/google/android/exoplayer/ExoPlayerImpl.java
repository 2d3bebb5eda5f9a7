/*
 * ExoPlayer r1 stand-in (not served): the player that ExoPlayer.Factory makes. It is a renderer
 * stand-in: the playing itself is handed on to android.media.MediaPlayer, which answers on the
 * main looper. Each renderer with a source has one track; a disabled track's output is turned off.
 */
package com.google.android.exoplayer;

import android.media.MediaPlayer;
import android.os.Looper;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class ExoPlayerImpl implements ExoPlayer {
    private final List<Listener> listeners = new ArrayList<>();
    private final int[] selectedTracks;
    private TrackRenderer[] renderers = new TrackRenderer[0];
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private int bufferedPercentage;

    ExoPlayerImpl(int rendererCount) {
        selectedTracks = new int[rendererCount];
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void prepare(TrackRenderer... renderers) {
        releaseMediaPlayer();
        this.renderers = renderers;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            // The state goes straight to READY: STATE_BUFFERING is never reported, unlike in
            // ExoPlayer r1.
            setPlaybackState(STATE_READY);
        });
        mediaPlayer.setOnCompletionListener(mp -> setPlaybackState(STATE_ENDED));
        mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> bufferedPercentage = percent);
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            fail(new ExoPlaybackException("MediaPlayer error " + what + " (" + extra + ")"));
            return true;
        });
        setPlaybackState(STATE_PREPARING);
        try {
            source().open(mediaPlayer);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(new ExoPlaybackException(e));
        }
    }

    @Override
    public int getTrackCount(int rendererIndex) {
        return rendererIndex < renderers.length && renderers[rendererIndex].source != null ? 1 : 0;
    }

    @Override
    public MediaFormat getTrackFormat(int rendererIndex, int trackIndex) {
        // This stub always returns a blank format, while ExoPlayer r1 returns the format of the
        // chosen track.
        return new MediaFormat();
    }

    @Override
    public int getSelectedTrack(int rendererIndex) {
        return selectedTracks[rendererIndex];
    }

    @Override
    public void setSelectedTrack(int rendererIndex, int trackIndex) {
        selectedTracks[rendererIndex] = trackIndex;
        applyToPlayer();
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        // onPlayWhenReadyCommitted is never called here, while ExoPlayer r1 calls it once its
        // playback thread has taken the new value.
        setPlaybackState(playbackState);
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        if (prepared) {
            // A seek before preparation is dropped here, while ExoPlayer r1 keeps it and starts
            // from that position.
            mediaPlayer.seekTo((int) positionMs);
        }
    }

    @Override
    public void stop() {
        releaseMediaPlayer();
        setPlaybackState(STATE_IDLE);
    }

    @Override
    public void release() {
        releaseMediaPlayer();
        playbackState = STATE_IDLE;
    }

    @Override
    public void sendMessage(TrackRenderer target, int messageType, Object message) {
        target.handleMessage(messageType, message);
        applyToPlayer();
    }

    @Override
    public void blockingSendMessage(TrackRenderer target, int messageType, Object message) {
        sendMessage(target, messageType, message);
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public long getDuration() {
        // -1 while the duration is not known yet
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    @Override
    public int getBufferedPercentage() {
        return bufferedPercentage;
    }

    @Override
    public Looper getPlaybackLooper() {
        // This stub returns the main looper, while ExoPlayer r1 returns the looper of its own
        // playback thread.
        return Looper.getMainLooper();
    }

    private ExtractorSampleSource source() {
        for (TrackRenderer renderer : renderers) {
            if (renderer.source != null) {
                return renderer.source;
            }
        }
        throw new IllegalStateException("No renderer has a track");
    }

    private void setPlaybackState(int state) {
        playbackState = state;
        applyToPlayer();
        for (Listener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    /** Hands the renderers' output, the track selection and play/pause on to the MediaPlayer. */
    private void applyToPlayer() {
        if (!prepared) {
            return;
        }
        for (int i = 0; i < renderers.length; i++) {
            renderers[i].applyTo(mediaPlayer, selectedTracks[i] != TRACK_DISABLED);
        }
        if (playWhenReady && playbackState == STATE_READY) {
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
        } else if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    private void fail(ExoPlaybackException error) {
        releaseMediaPlayer();
        playbackState = STATE_IDLE;
        for (Listener listener : listeners) {
            listener.onPlayerError(error);
        }
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        bufferedPercentage = 0;
    }
}
