/*
 * Builds the ExoPlayer renderers for one media URL and hands them to the player. A single
 * ExtractorSampleSource reads the stream through a URI data source that a bandwidth meter watches.
 * The same source feeds both a MediaCodec video renderer and a MediaCodec audio renderer, and both
 * report events to the player on its main handler. The build finishes synchronously inside
 * buildRenderers, so cancel has nothing pending to stop.
 */
package com.alradex.telltale;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.net.Uri;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

/**
 * A {@link RendererBuilder} that uses a {@link ExtractorSampleSource} to read from an
 * {@link Extractor} which is themed to a specific media container.
 */
final class ExtractorRendererBuilder implements RendererBuilder {

  /**
   * Each allocator segment is 64 KiB (65536 bytes).
   */
  private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;

  /**
   * Segment count times segment size gives the sample source's buffer cap: 256 × 65536 = 16777216
   * bytes (16 MiB).
   */
  private static final int BUFFER_SEGMENT_COUNT = 256;

  

  public ExtractorRendererBuilder() {

  }

  @Override
  public void buildRenderers(Context context, String userAgent, String url, final HLSPlayer player) {
      
    Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);

        // The meter posts its events to the player's main handler with no listener attached, and
        // the same meter is passed on to onRenderers.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(player.getMainHandler(), null);
        DefaultUriDataSource dataSource = new DefaultUriDataSource(context, bandwidthMeter, userAgent);
      

    Uri uri = Uri.parse(url);

    // The video and audio renderers share this one source, which exposes the container's tracks to
    // both of them.
    ExtractorSampleSource sampleSource = new ExtractorSampleSource(
        uri, dataSource, allocator, BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE);
    // Scales video to fit the surface and allows up to 5000 ms for joining. Dropped frames are
    // reported to the player once 50 have accumulated.
    MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(context,
        sampleSource, MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
        5000, player.getMainHandler(), player, 50);
    // No DRM session manager is given, and true lets clear samples play without keys. Output goes
    // to the music audio stream.
    MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource,
        MediaCodecSelector.DEFAULT, null, true, player.getMainHandler(), player,
        AudioCapabilities.getCapabilities(context), AudioManager.STREAM_MUSIC);

    // In this RENDERER_COUNT-sized array, every slot other than video and audio stays null.
    TrackRenderer[] renderers = new TrackRenderer[HLSPlayer.RENDERER_COUNT];
    renderers[HLSPlayer.TYPE_VIDEO] = videoRenderer;
    renderers[HLSPlayer.TYPE_AUDIO] = audioRenderer;
    player.onRenderers(renderers, bandwidthMeter);
  }


  @Override
  public void cancel() {
    // Do nothing.
  }


}
