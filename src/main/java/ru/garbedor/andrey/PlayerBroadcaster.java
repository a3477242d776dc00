/*
 * Sends the player's volume, now-playing, source and state events as in-app local broadcasts, each
 * under its own action string. Receivers must register for these exact actions and read the
 * matching extra keys.
 */
package ru.garbedor.andrey;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class PlayerBroadcaster {
	
	public static void sendVolumeChanged(Context context)
	{
		send(context, new Intent("ru.radiomall.VolumeChanged"));
	}
	
	public static void sendNowPlaying(Context context, String msg)
	{
		Intent intent = new Intent("ru.radiomall.NowPlayingLoaded");
		
		intent.putExtra("playerNowPlaying", msg);
		
		send(context, intent);
	}
	
	public static void sendSourceChange(Context context, String source)
	{
		Intent intent = new Intent("ru.radiomall.playerSourceChange");
		
		intent.putExtra("playerSourceStation", source);
		
		send(context, intent);
	}
	
	public static void sendStateChange(Context context, String state)
	{
		Intent intent = new Intent("ru.radiomall.playerStateChange");
		
		intent.putExtra("playerStateId", state);
		
		send(context, intent);
	}
	
	/**
	 * LocalBroadcastManager delivers only to receivers registered in this process, not to other
	 * apps.
	 */
	private static void send(Context context, Intent intent)
	{
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		
	}

}
