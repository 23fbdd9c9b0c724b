/*
 * Carries one UPnP service description through plain getters and setters: a UDN, the service type
 * as both a number and a string, a friendly name and a presentation URL. It copies these five
 * values through a Parcel so it can be passed between Android components.
 */
package com.philips.upnp;

import android.os.Parcel;
import android.os.Parcelable;

public class UPnPServiceInfo implements Parcelable
{
    
    /**
     * These fields are package-private, so other classes in com.philips.upnp can read and set them
     * without the accessors.
     */
    String udn;
    int serviceTypeValue;
    String serviceTypeString;
    String friendlyName;
    String presentationUrl;

    public static final Parcelable.Creator<UPnPServiceInfo> CREATOR = new Parcelable.Creator<UPnPServiceInfo>()
	{
        public UPnPServiceInfo createFromParcel(Parcel in)
        {
            return new UPnPServiceInfo(in);
        }

        public UPnPServiceInfo[] newArray(int size)
        {
            return new UPnPServiceInfo[size];
        }
    };
    
    /**
     * Leaves every field at its Java default: null strings and a service type value of 0.
     */
    public UPnPServiceInfo()
    {
    	super();
    }
    
    public UPnPServiceInfo(Parcel in)
    {
    	super();
    	readFromParcel(in);
    }

    public String getUdn() {
        return udn;
    }

    public void setUdn(String udn) {
        this.udn = udn;
    }

    public int getServiceTypeValue() {
        return serviceTypeValue;
    }

    public void setServiceTypeValue(int serviceTypeValue) {
        this.serviceTypeValue = serviceTypeValue;
    }

    public void setServiceTypeString(String serviceType) {
        this.serviceTypeString = serviceType;
    }

    public String getServiceTypeString() {
        return serviceTypeString;
    }

    public void setPresentationUrl(String presentationUrl) {
        this.presentationUrl = presentationUrl;
    }

    public String getPresentationUrl() {
        return presentationUrl;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

	public int	describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
            // The write order must match readFromParcel; the int sits second, so moving it would
            // misread every later string.
            dest.writeString(udn);
            dest.writeInt(serviceTypeValue);
            dest.writeString(serviceTypeString);
            dest.writeString(friendlyName);
            dest.writeString(presentationUrl);
	}

	public void readFromParcel(Parcel in)
	{
            udn = in.readString();
            serviceTypeValue  = in.readInt();
            serviceTypeString = in.readString();
            friendlyName = in.readString();
            presentationUrl = in.readString();
	}
}
