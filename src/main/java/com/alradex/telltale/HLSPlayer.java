/*
 * Plays a URL through ExoPlayer with a video and an audio renderer, drawing decoded video into a
 * SurfaceTexture bound to a caller's GL texture. setSource has a RendererBuilder build the
 * renderers, and the builder reports back through onRenderers, where the player is prepared, or
 * through onRenderersError. pushSurface hands the current Surface to the video renderer whenever
 * the surface or the renderers change. Callers poll checkAndClearFrameAvailablity and then call
 * updateTexture to latch frames, while getPlaybackState folds the error flag, the build state and
 * the player state into one MOVIESTATUS code.
 */
package com.alradex.telltale;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer.DummyTrackRenderer;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.upstream.BandwidthMeter;

import java.io.IOException;

public class HLSPlayer implements ExoPlayer.Listener, ChunkSampleSource.EventListener, HlsSampleSource.EventListener,
		 BandwidthMeter.EventListener, MediaCodecVideoTrackRenderer.EventListener, MediaCodecAudioTrackRenderer.EventListener,
		 android.graphics.SurfaceTexture.OnFrameAvailableListener {

	public static final int MOVIESTATUS_NONE = 0;
	public static final int MOVIESTATUS_ERROR = 1;
	public static final int MOVIESTATUS_PREPARING = 2;
	public static final int MOVIESTATUS_BUFFERING = 3;
	public static final int MOVIESTATUS_PLAYING = 4;
	public static final int MOVIESTATUS_PAUSED = 5;
	public static final int MOVIESTATUS_FINISHED = 6;
	public static final int MOVIESTATUS_STOPPED = 7;
	public static final int MOVIESTATUS_SLOW = 8;


	// For tagged logging.
	private static final String TAG = "SDL";

	// Other constants.
	private static final int MIN_BUFFER_MS = 1000;
	/**
	 * Passed to ExoPlayer.Factory.newInstance with MIN_BUFFER_MS: one second of media must be
	 * buffered to start after a seek, and five seconds to resume after the player ran dry on its
	 * own.
	 */
	private static final int MIN_REBUFFER_MS = 5000;

	private static final String USER_AGENT = "Telltale HLSPlayer";

	// Renderer building states.
	private static final int RENDERER_BUILDING_STATE_IDLE = 1;
	/**
	 * IDLE means no build is pending or the last one failed, BUILDING runs from setSource until
	 * the builder calls back, and BUILT is set once onRenderers has prepared the player.
	 */
	private static final int RENDERER_BUILDING_STATE_BUILDING = 2;
	private static final int RENDERER_BUILDING_STATE_BUILT = 3;

	// Monitored playback state.
	private int mRendererBuildingState;

	// Components.
	private final Context mContext;
	private final RendererBuilder mRendererBuilder;
	private final ExoPlayer mPlayer;
	private final Handler mMainHandler;


	// Video track renderer.
	private TrackRenderer mVideoRenderer;
	// Audio track renderer.
	private TrackRenderer mAudioRenderer;
	// Bandwidth meter
	private BandwidthMeter mBandwidthMeter;


	// Video frames are rendered into a SurfaceTexture bound to an external texture.
	private SurfaceTexture mSurfaceTexture;
	private Surface mSurface;

	/**
	 * Set in onFrameAvailable and read-and-cleared in checkAndClearFrameAvailablity; both hold
	 * this object's monitor, so a frame signalled between the read and the clear cannot be lost.
	 */
	private boolean mbFrameAvailable;
	/**
	 * Sticky flag set by either failure callback and cleared only by setSource; while set,
	 * getPlaybackState reports MOVIESTATUS_ERROR whatever the player state.
	 */
	private boolean mbError;

	public static final int RENDERER_COUNT = 2;
	public static final int TYPE_VIDEO = 0;
	public static final int TYPE_AUDIO = 1;

	private boolean mBackgrounded = false;
	private int mVideoTrackToRestore;
	private int mAudioTrackToRestore;

	public HLSPlayer(Context in_context)
	{
		mContext = in_context;

		mRendererBuilder = new ExtractorRendererBuilder();
		mPlayer = ExoPlayer.Factory.newInstance(RENDERER_COUNT, MIN_BUFFER_MS, MIN_REBUFFER_MS);
		mPlayer.addListener(this);
		// new Handler() binds to the constructing thread's looper, so this object must be created
		// on a thread that has one.
		mMainHandler = new Handler();
		mRendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
	}

	/**
	 * inTextureName is a GL texture name; createSurface wraps the new SurfaceTexture in a Surface
	 * and pushes it now if renderers exist, otherwise onRenderers pushes it later.
	 */
	public void setTexture(int inTextureName)
	{
		mbFrameAvailable = false;
		mSurfaceTexture = new SurfaceTexture(inTextureName);
		mSurfaceTexture.setOnFrameAvailableListener(this);

		createSurface();
	}


	public void updateTexture()
	{
		// SurfaceTexture requires this call on the thread whose GL context owns the texture, and
		// setTexture must have run first.
		mSurfaceTexture.updateTexImage();
	}

	/**
	 * Each frame callback is reported once, so callers call updateTexture only when this returns
	 * true.
	 */
	public boolean checkAndClearFrameAvailablity()
	{
		synchronized(this)
		{
			boolean b = mbFrameAvailable;
			mbFrameAvailable = false;
			return b;
		}
	}


	// Surface relative functions


	public Surface getSurface() {
		return mSurface;
	}

	private void createSurface()
	{
		if (mSurfaceTexture != null)
		{
			mSurface = new Surface(mSurfaceTexture);
			pushSurface(false);
		}
	}

	/**
	 * Blocks until the renderer has dropped the surface, so the surface is no longer in use when
	 * it is released.
	 */
	private void blockingClearSurface() {
		Surface surface = mSurface;
		// The field is cleared before pushing so the message carries null; with no video renderer
		// the push returns at once and the old surface is released immediately.
		mSurface = null;
		pushSurface(true);
		if (surface != null)
			surface.release();
	}

	public int getTrackCount(int type) {
		return mPlayer.getTrackCount(type);
	}

	public MediaFormat getTrackFormat(int type, int index) {
		return mPlayer.getTrackFormat(type, index);
	}
	public int getSelectedTrack(int type) {
		return mPlayer.getSelectedTrack(type);
	}
	public void setSelectedTrack(int type, int index) {
		mPlayer.setSelectedTrack(type, index);
	}





	public boolean getBackgrounded() {
		return mBackgrounded;
	}

	public void setBackgrounded(boolean b) {
		// Returning on an unchanged value keeps a second background call from overwriting the
		// saved tracks with TRACK_DISABLED.
		if (mBackgrounded == b) {
			return;
		}

		mBackgrounded = b;

		if (mBackgrounded) {
			// Each track is saved before it is disabled, and the blocking clear comes last, once
			// no track is selected.
			mVideoTrackToRestore = getSelectedTrack(TYPE_VIDEO);
			setSelectedTrack(TYPE_VIDEO, ExoPlayer.TRACK_DISABLED);
			mAudioTrackToRestore = getSelectedTrack(TYPE_AUDIO);
			setSelectedTrack(TYPE_AUDIO, ExoPlayer.TRACK_DISABLED);
			blockingClearSurface();
		} else {
			// A fresh Surface over the same SurfaceTexture is pushed before the tracks are
			// re-selected, so video resumes with an output in place.
			createSurface();
			setSelectedTrack(TYPE_VIDEO, mVideoTrackToRestore);
			setSelectedTrack(TYPE_AUDIO, mAudioTrackToRestore);
		}
		Log.i(TAG, "HLSPlayer.setBackgrounded: " + b);
	}


	// Internal methods

	void onRenderers(TrackRenderer[] renderers, BandwidthMeter bandwidthMeter)
	{
		// The array must hold at least RENDERER_COUNT slots; each null slot gets a
		// DummyTrackRenderer so prepare receives a renderer for every track type.
		for (int i = 0; i < RENDERER_COUNT; i++) {
			if (renderers[i] == null) {
				// Convert a null renderer to a dummy renderer.
				renderers[i] = new DummyTrackRenderer();
			}
		}

		// Complete preparation.
		mVideoRenderer = renderers[TYPE_VIDEO];
		mAudioRenderer = renderers[TYPE_AUDIO];
		mBandwidthMeter = bandwidthMeter;

		// Queued before prepare, so a texture set earlier through setTexture is the video output
		// from the start.
		pushSurface(false);

		mPlayer.prepare(renderers);
		mRendererBuildingState = RENDERER_BUILDING_STATE_BUILT;
	}

	void onRenderersError(Exception e) {
		mRendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
		mbError = true;
		Log.i(TAG, "HLSPlayer.onRenderersError: " + e);
	}


	// Playback control methods.

	public void setSource(String url) {
		Log.i(TAG, "HLSPlayer.setSource: " + url);

		// Only a source whose renderers were built is stopped and rewound; a build still in
		// progress is cancelled below.
		if (mRendererBuildingState == RENDERER_BUILDING_STATE_BUILT) {
			mPlayer.stop();
			mPlayer.seekTo(0);
		}
		mbError = false;


		// Cancelling keeps an earlier build from calling onRenderers for the old URL; nulling the
		// renderers makes setVolume and pushSurface no-ops until the new ones arrive.
		mRendererBuilder.cancel();
		mVideoRenderer = null;
		mAudioRenderer = null;
		mRendererBuildingState = RENDERER_BUILDING_STATE_BUILDING;

		mRendererBuilder.buildRenderers(mContext, USER_AGENT, url, this);
		setPlayWhenReady(true);
	}

	public void setPlayWhenReady(boolean b) {
		mPlayer.setPlayWhenReady(b);
	}

	public void setVolume(float f) {
		if (mAudioRenderer != null) {
			mPlayer.sendMessage(mAudioRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, f);
		}
	}

	public void seekTo(long ms) {
		mPlayer.seekTo(ms);
	}

	/**
	 * The surface and its texture are released without a blocking clear, after the player.
	 */
	public void release() {
		// Release the player.
		mRendererBuilder.cancel();
		// Cancelled first so no late onRenderers call prepares the released player.
		mRendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
		mPlayer.release();
		if (mSurface != null)
			mSurface.release();
		mSurface = null;
		if (mSurfaceTexture != null)
			mSurfaceTexture.release();
	}

	public int getPlaybackState() {
		// Example: a failed build reports ERROR while ExoPlayer is still IDLE; just after
		// onRenderers ExoPlayer can still be IDLE, which the BUILT check below turns into
		// PREPARING rather than NONE.
		if (mbError) {
			return MOVIESTATUS_ERROR;
		}

		if (mRendererBuildingState == RENDERER_BUILDING_STATE_BUILDING) {
			return MOVIESTATUS_PREPARING;
		}

		switch (mPlayer.getPlaybackState()) {
			case ExoPlayer.STATE_IDLE:
				if (mRendererBuildingState == RENDERER_BUILDING_STATE_BUILT) {
					return MOVIESTATUS_PREPARING;
				}
				return MOVIESTATUS_NONE;
			case ExoPlayer.STATE_PREPARING:
				return MOVIESTATUS_PREPARING;
			case ExoPlayer.STATE_BUFFERING:
				return MOVIESTATUS_BUFFERING;
			case ExoPlayer.STATE_READY:
				// A ready stream with setPlayWhenReady(false) reports PAUSED.
				return getPlayWhenReady() ? MOVIESTATUS_PLAYING : MOVIESTATUS_PAUSED;
			case ExoPlayer.STATE_ENDED:
				return MOVIESTATUS_FINISHED;
			default:
				return MOVIESTATUS_NONE;
		}
	}

	public BandwidthMeter getBandwidthMeter() {
		return mBandwidthMeter;
	}

	public long getCurrentPosition() {
		return mPlayer.getCurrentPosition();
	}

	public long getDuration() {
		return mPlayer.getDuration();
	}

	public int getBufferedPercentage() {
		return mPlayer.getBufferedPercentage();
	}

	public boolean getPlayWhenReady() {
		return mPlayer.getPlayWhenReady();
	}

	Looper getPlaybackLooper() {
		return mPlayer.getPlaybackLooper();
	}

	Handler getMainHandler() {
		return mMainHandler;
	}

	// ExoPlayer.Listener implementation

	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
		switch (playbackState) {
			case ExoPlayer.STATE_IDLE:
				Log.i(TAG, "HLSPlayer.onPlayerStateChanged: STATE_IDLE");
				break;
			case ExoPlayer.STATE_PREPARING:
				Log.i(TAG, "HLSPlayer.onPlayerStateChanged: STATE_PREPARING");
				break;
			case ExoPlayer.STATE_BUFFERING:
				Log.i(TAG, "HLSPlayer.onPlayerStateChanged: STATE_BUFFERING");
				break;
			case ExoPlayer.STATE_READY:
				Log.i(TAG, "HLSPlayer.onPlayerStateChanged: STATE_READY");
				break;
			case ExoPlayer.STATE_ENDED:
				Log.i(TAG, "HLSPlayer.onPlayerStateChanged: STATE_ENDED");
				break;
			default:
				Log.i(TAG, "HLSPlayer.onPlayerStateChanged: STATE_UNKNOWN");
				break;
		}
	}

	@Override
	public void onPlayerError(ExoPlaybackException e) {
		// Playback failures end as build failures do: IDLE plus the sticky error flag.
		mRendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
		mbError = true;
		Log.i(TAG, "HLSPlayer.onPlayerError: " + e);
	}

	/**
	 * This and the empty listener methods below take their events and do nothing with them.
	 */
	@Override
	public void onPlayWhenReadyCommitted() {
	}

	@Override
	public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
		Log.i(TAG, "HLSPlayer.onVideoSizeChanged - Width: " + width + " Height: " + height);
	}

	// ChunkSampleSource.EventListener
	@Override
	public void onUpstreamDiscarded(int sourceId, long mediaStartTimeMs, long mediaEndTimeMs) {}

	@Override
	public void onDownstreamFormatChanged(int sourceId, Format format, int trackSelectionReason, long mediaTimeMs) {}

	@Override
	public void onLoadStarted(int sourceId, long length, int type, int trigger, Format format, long mediaStartTimeMs, long mediaEndTimeMs) {}

	@Override
	public void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs) {}

	@Override
	public void onLoadCanceled(int sourceId, long bytesLoaded) {}

	@Override
	public void onLoadError(int sourceId, IOException e) {}


	// MediaCodecVideoTrackRenderer.EventListener
	@Override
	public void onDrawnToSurface(Surface outputSurface) {

	}

	@Override
	public void onDroppedFrames(int count, long elapsedMs) {}

	@Override
	public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {}

	@Override
	public void onCryptoError(MediaCodec.CryptoException e) {}

	@Override
	public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs,  long initializationDurationMs) {}

	// MediaCodecAudioTrackRenderer.EventListener
	//   Also uses onDecoderInitializationError, onCryptoError, onDecoderInitialized
	@Override
	public void onAudioTrackInitializationError(AudioTrack.InitializationException e) {}

	@Override
	public void onAudioTrackWriteError(AudioTrack.WriteException e) {}

	@Override
	public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
		// synchronized pairs this with the block in checkAndClearFrameAvailablity on the same
		// monitor.
		mbFrameAvailable = true;
	}

	@Override
	public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {}

	// BandwidthMeter.EventListener
	@Override
	public void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate) {
	}


	// Private methods

	private void pushSurface(boolean in_block) {
		// Before renderers exist there is nothing to send to. The blocking form waits until the
		// playback thread has applied the surface; the other only queues it.
		if(mVideoRenderer == null)
			return;

		if (in_block) {
			mPlayer.blockingSendMessage(
					mVideoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, mSurface);
		} else {
			mPlayer.sendMessage(
					mVideoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, mSurface);
		}
	}
}
