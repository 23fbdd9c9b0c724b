package com.philips.upnp;

/** Access to the extended presentation URLs of a device.
 */
public interface IUPnPControlPointRUIPM {
	
	//Screen types for extended presentation URLs
	public static final String UPNP_RUIPM_SCREENTYPE_SMALL="Small";
	/**
	 * UPnPControlPoint passes the screen type string unchanged to native code, so the spelling and
	 * case of these values must stay as they are.
	 */
	public static final String UPNP_RUIPM_SCREENTYPE_MEDIUM="Medium";
	public static final String UPNP_RUIPM_SCREENTYPE_LARGE="Large";
	
	/**
	 * 
	 * @param Udn unique device name of the device queried
	 * @param ScreenType one of the UPNP_RUIPM_SCREENTYPE constants
	 * @return the url for the screen type
	 */
	String getExtendedPresentationURL(String Udn, String ScreenType);
	
    /**
     * 
     * @param Udn unique device name of the device queried
     * @return whether the device supports extended presentation URLs
     */
	boolean supportsExtendedPresentationURL(String Udn);
}
