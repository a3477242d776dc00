/*
 * Checks once, on a low-priority background HandlerThread started by the constructor, whether the
 * server has newer stream data. The first line of the response is parsed as a timestamp and
 * compared with the one stored under "lastStreamsUpdateTimestamp" in the activity's preferences.
 * If it is greater, the activity's network use is switched on and the new timestamp is stored. The
 * thread quits after this single run, so each instance makes only one check.
 */
package ru.garbedor.andrey;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

class StreamsUpdater {
	
	private String streamsUrl = "https://updates.example/streams_update.php";
	
	private HandlerThread thread;
	private Handler handler;
	
	private MainActivity activity;
	
	private Runnable updateTask = new Runnable() {
		@Override
		public void run() {
			
			if(activity != null && NetworkUtils.isConnected(activity)) {
				try
				{
					URL url = new URL(streamsUrl);
					BufferedReader buffReader = new BufferedReader(new InputStreamReader(url.openStream()));
					
					String timestampStr = buffReader.readLine();
					DebugLog.log(timestampStr);
					// A non-numeric or missing first line makes parseLong throw, which the outer
					// catch logs, so nothing is stored.
					Long timestampLong = Long.parseLong(timestampStr);
					
					buffReader.close();
					
					// With nothing stored the baseline is 0; for example, a stored 100 and a
					// fetched 150 trigger the update, while a fetched 100 does not.
					if(activity != null && timestampLong > activity.preferences.getLong("lastStreamsUpdateTimestamp", 0)) {
						
						activity.setNetworkEnabled(true);
						
						SharedPreferences.Editor editor = activity.preferences.edit();
						editor.putLong("lastStreamsUpdateTimestamp", timestampLong);
						editor.apply();
						
					}
					
					try
					{
						thread.quit();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				catch(Exception e) {
					DebugLog.log(e.getMessage());
					e.printStackTrace();
				}
			}
			
			// Offline or failed, the thread is quit too.
			thread.quit();
		}
	};
	
	StreamsUpdater(MainActivity initMainActivity) {
		
		activity = initMainActivity;
		
		startThread();
		
	}
	
	private void startThread() {
		
		// The handler can be created only once the looper exists, so the task is posted from
		// onLooperPrepared on the new thread.
		thread = new HandlerThread("DBHandler") {
			protected void onLooperPrepared() {
				super.onLooperPrepared();
				handler = new Handler(getLooper());
				
				try {
					handler.post(updateTask);
				} catch (IllegalThreadStateException e) {
					e.printStackTrace();
				}
				
			}
		};
		
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
		
	}
	
}
