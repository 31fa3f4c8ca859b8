/*
 * Checks connectivity through ConnectivityManager and shows a toast when the network is down.
 * isNetworkConnected backs showMesageIfNetworkDisconnected, while checkWIFIAvailable looks only at
 * the Wi-Fi network.
 */
package net.daum.mf.oauth.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.widget.Toast;

/**
 * 네트워크 연결을 체크하는 utility
 */
public final class NetworkConnectionUtils {
	private NetworkConnectionUtils() {
	}

	/**
	 * 네트워크 연결이 되어있는지 체크
	 * 
	 * @param context
	 *            context
	 * @return 네트워크 연결여부
	 */
	public static boolean isNetworkConnected(final Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		// Both checks must pass: the active network reports connected, and its detailed state is
		// exactly CONNECTED; having no active network gives false.
		if (networkInfo != null && networkInfo.isConnected()) {
			DetailedState detailState = networkInfo.getDetailedState();
			if (detailState == DetailedState.CONNECTED) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 네트워크 연결이 끊어졌을 경우, 메시지 전달
	 * 
	 * @param context
	 *            context
	 * @return 네트워크 연결이 끊어졌는지 여부
	 */
	public static boolean showMesageIfNetworkDisconnected(final Context context) {
		// Returns true when a toast was shown, so callers can stop their request.
		if (!isNetworkConnected(context)) {
			// 연결이 끊어졌을 경우
			showNetworkDisconnectionToast(context);
			return true;
		}

		return false;
	}

	/**
	 * 네트워크 연결 실패했을 경우, toast message 전송
	 * 
	 * @param context
	 *            context
	 */
	public static void showNetworkDisconnectionToast(final Context context) {
		// Toast.makeText needs a thread with a Looper, normally the main thread.
		Toast toast = Toast.makeText(context, "네트워크 연결이 불안정해요.\n잠시 후 다시 시도해주세요.", Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * 현재 Wifi 망이 연결되어 있는지 알려주는 boolean method
	 * 
	 * @param context
	 *            context
	 * 
	 */
	public static boolean checkWIFIAvailable(final Context context) {
		boolean isUseableWiFi = false;

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// check WIFI
		NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Looks at the Wi-Fi network even when another network is active; wifiNetwork is null when
		// the device has no Wi-Fi network.
		if (wifiNetwork != null && wifiNetwork.isConnected()) {
			isUseableWiFi = true;
		}

		return isUseableWiFi;
	}
}
