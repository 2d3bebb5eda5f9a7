/*
 * Plays HLS sources through TelltaleActivity's static player calls, with Robolectric's
 * ShadowMediaPlayer in place of real decoding. setUp registers a 4000 ms stream, a source whose
 * setup throws, and a create listener that keeps the newest MediaPlayer, so tests can check its
 * volume and state.
 */
package com.alradex.telltale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.alradex.walkingdead100.WDActivityGoogle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HLSPlayerTest {
    private static final String EPISODE = "https://cdn.example.com/episode1/intro.m3u8";
    private static final String BROKEN = "https://cdn.example.com/episode1/broken.m3u8";

    private ActivityController<WDActivityGoogle> controller;
    private MediaPlayer mediaPlayer;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(WDActivityGoogle.class).setup();
        // MediaInfo(4000, 0) gives a 4000 ms duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(controller.get(), Uri.parse(EPISODE)), new MediaInfo(4000, 0));
        // Setting this source throws, which the player reports as its error state.
        ShadowMediaPlayer.addException(DataSource.toDataSource(controller.get(), Uri.parse(BROKEN)), new IOException("no such stream"));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayer = player);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsPausesSeeksEndsAndFails() {
        TelltaleActivity.setHLSPlayerTexture(7);
        // No frame is available before any source is set, and updating the texture then does not
        // throw.
        assertFalse(TelltaleActivity.isHLSPlayerFrameAvailable());
        TelltaleActivity.updateHLSPlayerTexture();
        TelltaleActivity.setHLSPlayerSource(EPISODE);
        // Preparing lasts until the looper runs; then playback starts by itself.
        assertEquals(HLSPlayer.MOVIESTATUS_PREPARING, TelltaleActivity.getHLSPlayerState());
        idle();
        assertEquals(HLSPlayer.MOVIESTATUS_PLAYING, TelltaleActivity.getHLSPlayerState());
        // 4000 ms is reported as 4 seconds.
        assertEquals(4f, TelltaleActivity.getHLSPlayerDuration(), 0f);

        TelltaleActivity.setHLSPlayerPaused(true);
        assertEquals(HLSPlayer.MOVIESTATUS_PAUSED, TelltaleActivity.getHLSPlayerState());
        TelltaleActivity.setHLSPlayerTime(1.5f);
        idle();
        // The seek lands once the looper runs, even while paused.
        assertEquals(1.5f, TelltaleActivity.getHLSPlayerTime(), 0f);

        TelltaleActivity.setHLSPlayerPaused(false);
        // Starting from 1.5 s, another 2600 ms passes the 4 s end (1.5 + 2.6 = 4.1), so playback
        // finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        assertEquals(HLSPlayer.MOVIESTATUS_FINISHED, TelltaleActivity.getHLSPlayerState());

        TelltaleActivity.setHLSPlayerSource(BROKEN);
        idle();
        assertEquals(HLSPlayer.MOVIESTATUS_ERROR, TelltaleActivity.getHLSPlayerState());
        TelltaleActivity.setHLSPlayerSource(EPISODE);
        // A new source leaves the error state at once.
        assertEquals(HLSPlayer.MOVIESTATUS_PREPARING, TelltaleActivity.getHLSPlayerState());
    }

    @Test
    public void backgroundTurnsTheTracksOffAndDestroyReleases() {
        TelltaleActivity.setHLSPlayerSource(EPISODE);
        idle();
        TelltaleActivity.setHLSPlayerVolume(0.5f);
        assertEquals(0.5f, shadowOf(mediaPlayer).getLeftVolume(), 0f);

        controller.pause();
        // Pausing the activity mutes the player; resuming restores the volume set before.
        assertEquals(0f, shadowOf(mediaPlayer).getLeftVolume(), 0f);
        controller.resume();
        assertEquals(0.5f, shadowOf(mediaPlayer).getLeftVolume(), 0f);

        controller.pause().stop().destroy();
        // Destroy releases the player.
        assertEquals(State.END, shadowOf(mediaPlayer).getState());
    }
}
