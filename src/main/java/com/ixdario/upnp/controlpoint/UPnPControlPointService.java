/*
 * Android service that, when created, builds the UPnP init object, a control point and a
 * device-icon manager. It wraps them, together with the device's Wi-Fi IPv4 address, in one
 * UPnPControlPointBinder and returns that binder to clients that bind. When onUnbind runs, the
 * binder is shut down and cleared, so a later onBind returns null.
 */
package com.ixdario.upnp.controlpoint;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import com.philips.android.icon.upnp.DeviceIconManager;
import com.philips.android.log.Alog;
import com.philips.upnp.UPnPControlPoint;
import com.philips.upnp.UPnPInit;

/**
 * 
 * Local service that creates the control point and hands out its binder to clients.
 *
 */
public class UPnPControlPointService  extends Service{
	
	private static final String TAG = UPnPControlPointService.class.getSimpleName();
	private static final int IconDownloadThreadPoolSize = 8;
	private static final int IconDownloadMaxTaskTime = 20000;
	
	private UPnPControlPointBinder mBinder = null;
	private UPnPInit mUPnPInit = null;
	private UPnPControlPoint mControlPoint  = null;
	private DeviceIconManager mDeviceIconManager = null;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate() {
		Alog.d(Alog.APP_TAG, "CPService", "DLNA: onCreate");
		super.onCreate();
    	Alog.e(TAG, "UPnPControlPointService", "Starting Control Point Local Service");
    	mUPnPInit = new UPnPInit();
    	mControlPoint = new UPnPControlPoint();
    	mDeviceIconManager = new DeviceIconManager(IconDownloadThreadPoolSize, IconDownloadMaxTaskTime);
    	
    	String WifiIP = getPreferredIPaddress();
    	mBinder = new UPnPControlPointBinder(mControlPoint,WifiIP, mDeviceIconManager, mUPnPInit);
	}
	
	/**
	 * Reads the current Wi-Fi connection; when there is none or its address is 0, the empty string
	 * is returned instead of a dotted address.
	 */
	private String getPreferredIPaddress() {
		
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		
		String WifiIP = "";
			if(wifiInfo != null && wifiInfo.getIpAddress() != 0)
				WifiIP = intToIp(wifiInfo.getIpAddress());
		
		return WifiIP;
		
	}
	
	private static String intToIp(int i) {
		return   ( i & 0xFF) + "." +
				((i >> 8 ) & 0xFF) + "." +
				((i >> 16 ) & 0xFF) + "." +
				((i >> 24 ) & 0xFF);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		Alog.d(Alog.APP_TAG, "CPService", "DLNA: in onBind");
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Alog.d(Alog.APP_TAG, "CPService", "DLNA: in onUnbind");
		if(mBinder != null) {
			mBinder.shutdown();
			mBinder = null;
		}
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		Alog.d(Alog.APP_TAG, "CPService", "DLNA: in onDestroy");
		super.onDestroy();
		mUPnPInit = null;
	}
}
