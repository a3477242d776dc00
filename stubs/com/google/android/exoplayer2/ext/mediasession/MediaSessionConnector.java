// Stand-in for ExoPlayer 2.11's MediaSessionConnector (not served here): mirrors the player's state
// into the media session and maps the session's play, pause and stop to the player.
package com.google.android.exoplayer2.ext.mediasession;

import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Pair;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.util.ErrorMessageProvider;

public final class MediaSessionConnector {
    private static final long ACTIONS = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP;

    private final MediaSessionCompat mediaSession;
    private Player player;
    private ErrorMessageProvider<? super ExoPlaybackException> errorMessageProvider;

    public MediaSessionConnector(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                if (player != null) player.setPlayWhenReady(true);
            }

            @Override
            public void onPause() {
                if (player != null) player.setPlayWhenReady(false);
            }

            @Override
            public void onStop() {
                if (player != null) player.stop();
            }
        });
    }

    public void setErrorMessageProvider(ErrorMessageProvider<? super ExoPlaybackException> errorMessageProvider) {
        this.errorMessageProvider = errorMessageProvider;
    }

    public void setPlayer(Player player) {
        this.player = player;
        if (player == null) return;
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (MediaSessionConnector.this.player == player) publish(playWhenReady, playbackState);
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                if (MediaSessionConnector.this.player != player || errorMessageProvider == null) return;
                Pair<Integer, String> message = errorMessageProvider.getErrorMessage(error);
                mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                        .setActions(ACTIONS)
                        .setState(PlaybackStateCompat.STATE_ERROR, 0, 0f)
                        .setErrorMessage(message.first, message.second)
                        .build());
            }
        });
        publish(player.getPlayWhenReady(), player.getPlaybackState());
    }

    private void publish(boolean playWhenReady, int playbackState) {
        int state;
        switch (playbackState) {
            // Buffering shows as STATE_BUFFERING even while paused; ExoPlayer's connector shows
            // STATE_PAUSED when play-when-ready is off.
            case Player.STATE_BUFFERING: state = PlaybackStateCompat.STATE_BUFFERING; break;
            case Player.STATE_READY: state = playWhenReady ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED; break;
            case Player.STATE_ENDED: state = PlaybackStateCompat.STATE_STOPPED; break;
            default: state = PlaybackStateCompat.STATE_NONE;
        }
        // Position is always 0 and speed only 1 or 0; ExoPlayer's connector publishes the player's
        // position, buffered position and speed.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(ACTIONS)
                .setState(state, 0, playWhenReady ? 1f : 0f)
                .build());
    }
}
