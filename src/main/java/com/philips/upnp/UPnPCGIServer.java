/*
 * Starts a native web server on a directory and builds its index page URL from a UPnPInit host.
 */
package com.philips.upnp;

public class UPnPCGIServer {
	public UPnPCGIServer(){}
	
	public boolean start(String WebDirectory){
		if(!started)
			return Start(WebDirectory);
		return started;
	}
	
	public boolean isStarted(){
		return started;
	}
	
	public String getCGIServerURL(UPnPInit HttpServer){
		if(HttpServer.isInitialized()){
			return new String( "http://"+HttpServer.getHostIPaddress()+":"+HttpServer.getHostPort()+"/index.html");
		}
		else
			return new String("");
	}
    
    private native boolean Start(String WebDirectory);
	protected static boolean started=false;
}
