// Stand-in for ExoPlayer 2.11's PlayerNotificationManager (not served here): posts the playback
// notification from the description adapter while a player is set, and tells the listener.
package com.google.android.exoplayer2.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.exoplayer2.Player;

public class PlayerNotificationManager {

    public interface MediaDescriptionAdapter {
        String getCurrentContentTitle(Player player);

        PendingIntent createCurrentContentIntent(Player player);

        String getCurrentContentText(Player player);

        default String getCurrentSubText(Player player) {
            return null;
        }

        Bitmap getCurrentLargeIcon(Player player, BitmapCallback callback);
    }

    /**
     * The callback has no way to deliver a bitmap here, so only an icon the adapter returns
     * directly appears; ExoPlayer's callback takes one later and reposts the notification.
     */
    public final class BitmapCallback {
        private BitmapCallback() {
        }
    }

    public interface NotificationListener {
        @Deprecated
        default void onNotificationStarted(int notificationId, Notification notification) {}

        @Deprecated
        default void onNotificationCancelled(int notificationId) {}

        default void onNotificationCancelled(int notificationId, boolean dismissedByUser) {}

        default void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {}
    }

    private final Context context;
    private final String channelId;
    private final int notificationId;
    private final MediaDescriptionAdapter adapter;
    private final NotificationListener listener;
    private Player player;
    private MediaSessionCompat.Token token;
    /**
     * Both start at 0, not at ExoPlayer's default small icon and low priority, so setSmallIcon
     * must be called before a player is set, since Android rejects a notification without a valid
     * small icon.
     */
    private int smallIcon, priority;

    private PlayerNotificationManager(Context context, String channelId, int notificationId,
                                      MediaDescriptionAdapter adapter, NotificationListener listener) {
        this.context = context.getApplicationContext();
        this.channelId = channelId;
        this.notificationId = notificationId;
        this.adapter = adapter;
        this.listener = listener;
    }

    public static PlayerNotificationManager createWithNotificationChannel(Context context, String channelId, int channelName,
            int channelDescription, int notificationId, MediaDescriptionAdapter adapter, NotificationListener listener) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(channelId, context.getString(channelName), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(context.getString(channelDescription));
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        return new PlayerNotificationManager(context, channelId, notificationId, adapter, listener);
    }

    public void setPlayer(Player player) {
        if (this.player == player) return;
        if (player == null) {
            this.player = null;
            NotificationManagerCompat.from(context).cancel(notificationId);
            if (listener != null) listener.onNotificationCancelled(notificationId, false);
            return;
        }
        this.player = player;
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (PlayerNotificationManager.this.player == player) invalidate();
            }
        });
        invalidate();
    }

    public void invalidate() {
        if (player == null) return;
        int state = player.getPlaybackState();
        boolean ongoing = player.getPlayWhenReady() && (state == Player.STATE_BUFFERING || state == Player.STATE_READY);
        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(smallIcon)
                .setContentTitle(adapter.getCurrentContentTitle(player))
                .setContentText(adapter.getCurrentContentText(player))
                .setSubText(adapter.getCurrentSubText(player))
                .setLargeIcon(adapter.getCurrentLargeIcon(player, new BitmapCallback()))
                .setContentIntent(adapter.createCurrentContentIntent(player))
                .setPriority(priority)
                .setOngoing(ongoing)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setMediaSession(token))
                .build();
        NotificationManagerCompat.from(context).notify(notificationId, notification);
        if (listener != null) listener.onNotificationPosted(notificationId, notification, ongoing);
    }

    // The stand-in's notification carries no action buttons, so the action settings below are
    // accepted and not kept.
    public void setUsePlayPauseActions(boolean usePlayPauseActions) {
    }

    public void setUseNavigationActions(boolean useNavigationActions) {
    }

    public void setUseStopAction(boolean useStopAction) {
    }

    public void setMediaSessionToken(MediaSessionCompat.Token token) {
        this.token = token;
    }

    public void setSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
    }

    public void setRewindIncrementMs(long rewindMs) {
    }

    public void setFastForwardIncrementMs(long fastForwardMs) {
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
