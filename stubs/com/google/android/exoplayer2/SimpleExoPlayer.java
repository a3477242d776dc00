// Stand-in for ExoPlayer 2.11's SimpleExoPlayer (not served here): hands the playing on to
// android.media.MediaPlayer and reports its states and errors to the listeners as ExoPlayer does.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {

    public static final class Builder {
        private final Context context;
        private DefaultLoadControl loadControl = new DefaultLoadControl.Builder().createDefaultLoadControl();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The selector is ignored here; ExoPlayer uses it to choose tracks.
         */
        public Builder setTrackSelector(DefaultTrackSelector trackSelector) {
            return this;
        }

        public Builder setLoadControl(DefaultLoadControl loadControl) {
            this.loadControl = loadControl;
            return this;
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer(loadControl);
        }
    }

    /**
     * Only kept: MediaPlayer buffers on its own, so these durations change nothing, unlike in
     * ExoPlayer.
     */
    public final DefaultLoadControl loadControl;
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private MediaPlayer mediaPlayer;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private float volume = 1f;

    private SimpleExoPlayer(DefaultLoadControl loadControl) {
        this.loadControl = loadControl;
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(MediaSource mediaSource) {
        releaseMediaPlayer();
        // Any other MediaSource fails this cast, though ExoPlayer plays them.
        final Uri uri = ((ProgressiveMediaSource) mediaSource).uri;
        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        // No completion listener is set, so reaching the end never gives STATE_ENDED, unlike
        // ExoPlayer.
        player.setOnPreparedListener(mp -> {
            if (mp != mediaPlayer) return;
            mp.setVolume(volume, volume);
            if (playWhenReady) mp.start();
            setPlaybackState(STATE_READY);
        });
        player.setOnInfoListener((mp, what, extra) -> {
            // A rebuffer while playing is reported as ExoPlayer does: buffering, then ready.
            if (mp == mediaPlayer && what == MediaPlayer.MEDIA_INFO_BUFFERING_START) setPlaybackState(STATE_BUFFERING);
            if (mp == mediaPlayer && what == MediaPlayer.MEDIA_INFO_BUFFERING_END) setPlaybackState(STATE_READY);
            return true;
        });
        player.setOnErrorListener((mp, what, extra) -> {
            if (mp == mediaPlayer) fail(uri, "MediaPlayer error " + what + ", " + extra);
            return true;
        });
        setPlaybackState(STATE_BUFFERING);
        try {
            player.setDataSource(uri.toString());
        } catch (Exception e) {
            // ExoPlayer reports a source error later, on the player's thread, not from prepare.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (player == mediaPlayer) fail(uri, String.valueOf(e.getMessage()));
            });
            return;
        }
        player.prepareAsync();
    }

    private void fail(Uri uri, String message) {
        releaseMediaPlayer();
        setPlaybackState(STATE_IDLE);
        // Every failure becomes a source error; ExoPlayer also reports renderer and unexpected
        // errors by their own types.
        ExoPlaybackException error = ExoPlaybackException.createForSource(
                new HttpDataSource.HttpDataSourceException(message, new DataSpec(uri)));
        for (EventListener listener : listeners) listener.onPlayerError(error);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        this.playWhenReady = playWhenReady;
        if (playbackState == STATE_READY) {
            if (playWhenReady) mediaPlayer.start();
            else mediaPlayer.pause();
        }
        notifyState();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (mediaPlayer != null) mediaPlayer.setVolume(volume, volume);
    }

    @Override
    public void stop() {
        releaseMediaPlayer();
        setPlaybackState(STATE_IDLE);
    }

    public void release() {
        releaseMediaPlayer();
        playbackState = STATE_IDLE;
        listeners.clear();
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            MediaPlayer old = mediaPlayer;
            mediaPlayer = null;
            old.release();
        }
    }

    private void setPlaybackState(int state) {
        if (playbackState == state) return;
        playbackState = state;
        notifyState();
    }

    private void notifyState() {
        for (EventListener listener : listeners) listener.onPlayerStateChanged(playWhenReady, playbackState);
    }
}
