/*
 * Tracks Wi-Fi connectivity for one Context and tells a single optional listener when it changes.
 * The constructor registers a receiver for Wi-Fi state and connectivity change broadcasts. On each
 * broadcast the receiver queries ConnectivityManager again, calls WiFiConnected or
 * WiFiDisconnected if a listener is set, and logs through Alog. release unregisters that receiver
 * and pairs with construction. getState and getPreferredIPaddress query the system services again
 * on each call.
 */
package com.philips.android.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.philips.android.log.Alog;

public class WifiUtils {

	private Context mContext;
	private static final String TAG = WifiUtils.class.getSimpleName();
	
	public WifiUtils(Context context){
		mContext=context;
		IntentFilter WiFiFilter = new IntentFilter();
		WiFiFilter.addAction("android.net.wifi.STATE_CHANGE");
		WiFiFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		// mWiFiListener is already set here because field initializers run before the constructor
		// body.
		mContext.registerReceiver(mWiFiListener, WiFiFilter);
	}
	
	public void release(){
		mContext.unregisterReceiver(mWiFiListener);
	}
	
	public boolean getState(){
		return isWiFiConnected();
	}
	
	public String getPreferredIPaddress(){
		WifiManager mgr=(WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info=mgr.getConnectionInfo();
		String WifiIP=new String();
		WifiIP="";
		// An empty string means there was no connection info or the address was 0.
		if(info!=null){
			if(info.getIpAddress()!=0)
				WifiIP=intToIp(info.getIpAddress());
		}
		return WifiIP;
	}
	
	/**
	 * The int holds the lowest octet first, so 0x0100A8C0 gives 192.168.0.1.
	 */
	private static String intToIp(int i) {

        return (i & 0xFF) + "." +
        ((i >> 8) & 0xFF) + "." +
        ((i >> 16) & 0xFF) + "." +
        (i >> 24 & 0xFF);
     }
	
	private boolean isWiFiConnected() {
		ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (mWifi.isConnected()) {
			return true;
		} else {
			return false;
		}
	}
	
	private BroadcastReceiver mWiFiListener =new BroadcastReceiver(){
	        @Override
	        public void onReceive(Context context, Intent intent) {        
	        	 if(isWiFiConnected()){
	        		 if(mClientListener!=null)
	        			 mClientListener.WiFiConnected();
	        		 Alog.e(TAG, "WifiUtils", "IsConnectedNow");
	        	 }
	        	 else{
	        		 if(mClientListener!=null)
	        			 mClientListener.WiFiDisconnected();
	        		 Alog.e(TAG, "WifiUtils", "IsDisconnectedNow");
	        	 }
	        }
	    }; 
	    
	private WiFiListener mClientListener;
	public void registerListener(WiFiListener listener){
		// A later call replaces the listener, and null stops notifications.
		mClientListener=listener;

	}
	public interface WiFiListener {

		void WiFiConnected();
		void WiFiDisconnected();
	}
}
