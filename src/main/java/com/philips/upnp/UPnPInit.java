/*
 * Loads the JNIUPnP native library and starts or stops the native UPnP stack at a given address
 * and port. Both flags are static, so all instances share one load state and one initialization
 * state.
 */
package com.philips.upnp;

public class UPnPInit {

	protected static boolean initialized = false;
	
	protected static boolean library_loaded = false;
	
	private native boolean Init_UPnP(String ipadress, int port);
	private native void Deinit_UPnP();
	private native String GetHostIPaddress();
	private native int GetHostPort();
	
	/**
	 * Does nothing once initialized. Any Error from loading or from the native call is caught and
	 * reported as false, and the flags stay false so a later call can retry.
	 */
	public boolean Init(String ipAdress, int port){
		if(!initialized){
			try{
				if(!library_loaded) {
					System.loadLibrary("JNIUPnP");
					library_loaded = true;
				}
				initialized = Init_UPnP(ipAdress, port);
			} catch (Error e) {
				// Library not loaded. Return false
				initialized = false;
			}
		}
		return initialized;
	}
	
	/**
	 * Unlike Init, a load failure here is not caught and reaches the caller.
	 */
	public boolean LoadJNILib(){
		if(!library_loaded) {
			System.loadLibrary("JNIUPnP");
			library_loaded = true;
		}
		return library_loaded;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void Deinit() {
		if(initialized) {
			Deinit_UPnP();
			initialized = false;
		}
	}

	public String getHostIPaddress() {
		return GetHostIPaddress();
	}

	public int getHostPort() {
		return GetHostPort();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

}
