package com.alradex.telltale;

import android.content.Context;

/**
 * Builds renderers asynchronously and reports back through HLSPlayer.onRenderers or
 * onRenderersError.
 */
interface RendererBuilder {

	/**
	 * Constructs the necessary components for playback.
	 */
	void buildRenderers(Context context, String userAgent, String url, HLSPlayer player);

	/**
	 * Cancels the current build operation, if there is one. Else does nothing.
	 * <p>
	 * A canceled build operation must not invoke any callbacks on the player.
	 */
	void cancel();
}
