/*
 * ServiceConnection that keeps the control point service's binder once connected and registers the
 * given listener on it, and on disconnect unregisters the listener and drops the binder. The cast
 * only holds when the service runs in the same process.
 */
package com.ixdario.upnp.controlpoint;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.philips.android.log.Alog;

public class UPnPWrapper implements ServiceConnection{
	
	UPnPControlPointBinder mBinder = null;
	IUPnPControlPointCallbacks mListener = null;
	
	private boolean mIsControlPointBinded = false;
	
	public UPnPWrapper(IUPnPControlPointCallbacks listener)
	{
		mListener = listener;
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) 
	{

		Alog.e(Alog.APP_TAG, "UPnPWrapper", "Service connected");
		mBinder = (UPnPControlPointBinder)service;
		mIsControlPointBinded = true;
		mBinder.registerControlPointCallback(mListener);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) 
	{
		Alog.e(Alog.APP_TAG, "UPnPWrapper", "Service disconnected");
		mBinder.unregisterControlPointCallback(mListener);
		mBinder = null;
		mIsControlPointBinded = false;
	}
	
	public boolean isBinded()
	{
		return mIsControlPointBinded;
	}
	
	/**
	 * Null until the service connects and again after it disconnects.
	 */
	public UPnPControlPointBinder getControlPoint()
	{
		return mBinder;
	}

}
