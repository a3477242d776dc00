/*
 * Reads the system's active network and reports whether it is connected, optionally of a given
 * type. Each check asks for the active network again, so the answers reflect the moment of the
 * call.
 */
package ru.garbedor.andrey;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class NetworkUtils {
	
	static NetworkInfo getNetworkInfo(Context context) {
		// Gives null when there is no active network, which is why each check below tests for null
		// first.
		return ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}
	
	static boolean isConnected(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		return (info != null && info.isConnected());
	}
	
	static boolean isMobileConnected(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		// Connected mobile data yields true, while connected Wi-Fi or no network yields false.
		return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE);
	}
	
	static boolean isWifiConnected(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI);
	}
	
}
