package com.philips.upnp;

/**
 * One UPnP device as the native control point reports it on arrival and leaving, and in its
 * device lists: UDN, names, addresses, Wake-on-LAN details and, for renderers, the sink protocol
 * info.
 */
public class UPnPDeviceInfo
{
    String udn;
    String friendlyName;
    /**
     * URL of the large extended presentation page.
     */
    String extPresentationUrlLarge;
    String ipaddress;
    String modelDescription;
    String modelName;
    String presentationUrl;
    /**
     * Wake-on-LAN device ID; "" when the device has none. Callers take its length, so it must not
     * be null for a media server.
     */
    String wofDeviceID;
    String wofMethodType;
    /**
     * Sink protocol info, a CSV such as "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;...". Set on
     * renderers only.
     */
    String protocolInfo;

    public UPnPDeviceInfo()
    {
    	super();
    }

    public String getUdn() {
        return udn;
    }

    public void setUdn(String udn) {
        this.udn = udn;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getextPresentationUrlLarge() {
        return extPresentationUrlLarge;
    }

    public void setextPresentationUrlLarge(String extPresentationUrlLarge) {
        this.extPresentationUrlLarge = extPresentationUrlLarge;
    }

    public String getIpaddress() {
        return ipaddress;
    }

    public void setIpaddress(String ipaddress) {
        this.ipaddress = ipaddress;
    }

    public String getModelDescription() {
        return modelDescription;
    }

    public void setModelDescription(String modelDescription) {
        this.modelDescription = modelDescription;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getPresentationUrl() {
        return presentationUrl;
    }

    public void setPresentationUrl(String presentationUrl) {
        this.presentationUrl = presentationUrl;
    }

    public String getWofDeviceID() {
        return wofDeviceID;
    }

    public void setWofDeviceID(String wofDeviceID) {
        this.wofDeviceID = wofDeviceID;
    }

    public String getWofMethodType() {
        return wofMethodType;
    }

    public void setWofMethodType(String wofMethodType) {
        this.wofMethodType = wofMethodType;
    }

    public String getProtocolInfo() {
        return protocolInfo;
    }

    public void setProtocolInfo(String protocolInfo) {
        this.protocolInfo = protocolInfo;
    }

    @Override
    public String toString() {
        return friendlyName + " (" + udn + ")";
    }
}
