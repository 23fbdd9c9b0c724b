package com.ixdario.upnp.mediaserver;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.philips.android.log.Alog;

/**
 * ServiceConnection to UPnPMediaServerLocalService that hands the listener to the binder on
 * connect and takes it back on disconnect.
 */
public class UPnPMediaServerWrapper implements ServiceConnection{

	UPnPMediaServerBinder mBinder = null;
	IUPnPMediaServerCallbacks mListener = null;

	private boolean mIsMediaServerBinded = false;

	public UPnPMediaServerWrapper(IUPnPMediaServerCallbacks listener)
	{
		mListener = listener;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		Alog.e(Alog.APP_TAG, "UPnPMediaServerWrapper", "Service connected");
		// The local service runs in-process, so onBind's binder object arrives here as is.
		mBinder = (UPnPMediaServerBinder)service;
		mIsMediaServerBinded = true;
		mBinder.registerMediaServerCallback(mListener);
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		Alog.e(Alog.APP_TAG, "UPnPMediaServerWrapper", "Service disconnected");
		mBinder.unregisterMediaServerCallback(mListener);
		mBinder = null;
		mIsMediaServerBinded = false;
	}

	public boolean isBinded()
	{
		return mIsMediaServerBinded;
	}

	public UPnPMediaServerBinder getMediaServer()
	{
		return mBinder;
	}

}
