/*
 * Holds a name, a friendly name and a list of allowed values under three integer keys, reached
 * through one keyed getter and one keyed setter, and sends them through a Parcel as three strings
 * in a fixed order. The no-arg and three-string constructors and the setter turn null into "", so
 * a stored value is null only if it came that way from a Parcel.
 */
package com.philips.upnp;

import android.os.Parcel;
import android.os.Parcelable;

public class UPnPTransform implements Parcelable
{
	public static final int TRANSFORM_NAME = 0;
	public static final int TRANSFORM_FRIENDLY_NAME = 1;
	public static final int TRANSFORM_VALUE_LIST = 2;
	
	private String mName;
	private String mFriendlyName;
	private String mAuthorizedValueList;
	
	// Parcelable values
	public static final Parcelable.Creator<UPnPTransform> CREATOR = new Parcelable.Creator<UPnPTransform>()
	{
        public UPnPTransform createFromParcel(Parcel in) {
            return new UPnPTransform(in);
        }

        public UPnPTransform[] newArray(int size) {
            return new UPnPTransform[size];
        }
    };
    
    public UPnPTransform()
    { 
        mName = "";
        mFriendlyName = "";
        mAuthorizedValueList = "";
    }
 	
    public UPnPTransform(Parcel in)
    {
    	readFromParcel(in);
    }
    
    /**
     * Example: new UPnPTransform(null, "x", null) stores "", "x" and "".
     */
    public UPnPTransform(String _Name, String _FriendlyName, String _ValueList)
    {
        if (_Name == null)
            _Name = "";
        if (_FriendlyName == null)
            _FriendlyName = "";
        if (_ValueList == null)
            _ValueList = "";
        
        mName = _Name;
        mFriendlyName = _FriendlyName;
        mAuthorizedValueList = _ValueList;
    }
    
	// ********** Set values ********** //
	public void setStringValue(int aAttributeType, String aValue)
	{
		if (aValue == null)
			aValue = "";
		switch(aAttributeType)
		{
			case TRANSFORM_NAME:
				mName = aValue;
				break;
			case TRANSFORM_FRIENDLY_NAME:
				mFriendlyName = aValue; 
				break;
			case TRANSFORM_VALUE_LIST:
				mAuthorizedValueList= aValue; 
				break;	
			default:
				break;
		}
	}
	
	// ********** Get values ********** //
	public String getStringValue(int aAttributeType)
	{
		// Unknown keys return null here, while setStringValue ignores them; for example,
		// getStringValue(3) gives null.
		String value = null;
		switch(aAttributeType)
		{
			case TRANSFORM_NAME:
				value = mName;
				break;
			case TRANSFORM_FRIENDLY_NAME:
				value = mFriendlyName; 
				break;
			case TRANSFORM_VALUE_LIST:
				value = mAuthorizedValueList;
				break;	
			default:
				break;
		}
		return value;
	}
	
	
	
	public int	describeContents()
	{
		return 0;
	}
	
	/**
	 * Write resource details to a Parcel Object
	 */
	@Override
    public void writeToParcel(Parcel dest, int flags)
    {
		dest.writeString(mName);
		dest.writeString(mFriendlyName);
		dest.writeString(mAuthorizedValueList);
	}
	
	/**
	 * Reads the three strings in the order writeToParcel wrote them; a null written there is read
	 * back as null.
	 */
	public void readFromParcel(Parcel in)
	{ 
		mName      			= in.readString();
		mFriendlyName 		= in.readString();
		mAuthorizedValueList= in.readString();
	}
}
