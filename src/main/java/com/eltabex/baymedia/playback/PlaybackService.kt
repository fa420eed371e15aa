/*
 * Hosts the radio's ExoPlayer inside a MediaSession for the lifetime of the service. onCreate
 * builds both, onGetSession hands the same session to every controller that binds, and onDestroy
 * releases them.
 */
package com.eltabex.baymedia.playback

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.eltabex.baymedia.R

/** The radio's player: an ExoPlayer in a MediaSession that [RadioController]'s MediaController binds to. */
class PlaybackService : MediaSessionService() {
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        setMediaNotificationProvider(
            DefaultMediaNotificationProvider.Builder(this).build().apply { setSmallIcon(R.drawable.ic_notification) },
        )
        // The player uses media usage with music content and takes audio focus itself, so it
        // reacts when other apps play audio.
        val player = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),
                /* handleAudioFocus = */ true,
            )
            .build()
        session = MediaSession.Builder(this, player).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        // The player is released before the session that wraps it. Clearing the field makes
        // onGetSession answer null afterwards.
        session?.run { player.release(); release() }
        session = null
        super.onDestroy()
    }
}
