package com.philips.upnp;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Parcelable ContentDirectory object (container or item) as the native control point returns it
 * from Browse: string, integer and multi-valued properties read through the integer keys below,
 * plus the list of its res elements.
 */
public class UPnPAVObject implements Parcelable
{
    /**
     * String keys (getStringValue/setStringValue).
     */
    public static final int UPnP_AV_OBJECT_TITLE            = 0;	// dc:title
    public static final int UPnP_AV_OBJECT_ARTIST           = 1;	// upnp:artist
    public static final int UPnP_AV_OBJECT_ALBUM            = 2;	// upnp:album
    public static final int UPnP_AV_OBJECT_CLASS            = 5;	// upnp:class
    public static final int UPnP_AV_OBJECT_ID               = 7;	// @id
    public static final int UPnP_AV_OBJECT_PARENT_ID        = 8;	// @parentID
    public static final int UPnP_AV_OBJECT_MIME_TYPE        = 11;	// MIME type of the item
    public static final int UPnP_AV_OBJECT_ALBUM_ART_URI    = 22;	// upnp:albumArtURI

    /**
     * Integer keys (getIntegerValue/setIntegerValue). The object type is an ordinal of
     * ContentViewController.ObjectType: 0 container, 1 item, 2 audio, 3 video, 4 image,
     * 5 application, 6 EPG, 7 text. The resource count is the size of the resource list.
     * Total matches is that of the Browse that returned the object; a browse error other than 0
     * is set on the first object of a failed Browse.
     */
    public static final int UPnP_AV_OBJECT_TYPE             = 9;
    public static final int UPnP_AV_OBJECT_RESOURCE_COUNT   = 12;
    public static final int UPnP_AV_OBJECT_TOTAL_MATCHES    = 13;
    public static final int UPnP_AV_OBJECT_CHANNEL_NR       = 32;	// upnp:channelNr
    public static final int UPnP_AV_OBJECT_CONTAINER_UPDATE_ID = 48;	// upnp:containerUpdateID
    public static final int UPnP_AV_OBJECT_CHILD_COUNT      = 49;	// container@childCount
    public static final int UPnP_AV_OBJECT_BROWSE_ERROR     = 50;

    /**
     * Multi-value keys (getMultiValueValue): the channel IDs ("ccid_onid_tsid_sid") and, at the
     * same index, their types ("WatchTV", "WatchSatellite", "R", "Analog").
     */
    public static final int UPnP_AV_OBJECT_CHANNEL_ID       = 26;
    public static final int UPnP_AV_OBJECT_CHANNEL_TYPE     = 27;

    /**
     * Resource keys (getResourceValue/getResourceValueInt): the res URL, and its duration in
     * seconds.
     */
    public static final int UPnP_AV_OBJECT_RES_URL          = 35;
    public static final int UPnP_AV_OBJECT_RES_DURATION     = 45;

    /**
     * One res element of the object.
     */
    public static class Resource
    {
        public String url;
        public String protocolInfo;
        /**
         * Seconds; 0 when unknown.
         */
        public int duration;

        public Resource(String url, String protocolInfo, int duration)
        {
            this.url = url;
            this.protocolInfo = protocolInfo;
            this.duration = duration;
        }

        public String getProtocolInfo()
        {
            return protocolInfo;
        }
    }

    private final HashMap<Integer, String> mStringValues = new HashMap<Integer, String>();
    private final HashMap<Integer, Integer> mIntegerValues = new HashMap<Integer, Integer>();

    /**
     * Filled by the native library: the values of each multi-valued property, by key.
     */
    public final HashMap<Integer, ArrayList<String>> multiValues = new HashMap<Integer, ArrayList<String>>();

    /**
     * Filled by the native library: the res elements, in document order.
     */
    public final ArrayList<Resource> resources = new ArrayList<Resource>();

    public static final Parcelable.Creator<UPnPAVObject> CREATOR = new Parcelable.Creator<UPnPAVObject>()
	{
        public UPnPAVObject createFromParcel(Parcel in) {
            return new UPnPAVObject(in);
        }

        public UPnPAVObject[] newArray(int size) {
            return new UPnPAVObject[size];
        }
    };

    public UPnPAVObject()
    {
    	super();
    }

    public UPnPAVObject(Parcel in)
    {
    	super();
    	readFromParcel(in);
    }

	// ********** Set values ********** //
	public void setStringValue(int aAttributeType, String aValue)
	{
		mStringValues.put(aAttributeType, aValue);
	}

	public void setIntegerValue(int aAttributeType, int aValue)
	{
		mIntegerValues.put(aAttributeType, aValue);
	}

	// ********** Get values ********** //
	/**
	 * Null when the value was never set.
	 */
	public String getStringValue(int aAttributeType)
	{
		return mStringValues.get(aAttributeType);
	}

	/**
	 * 0 when the value was never set.
	 */
	public int getIntegerValue(int aAttributeType)
	{
		if (aAttributeType == UPnP_AV_OBJECT_RESOURCE_COUNT)
			return resources.size();
		Integer value = mIntegerValues.get(aAttributeType);
		return (value == null) ? 0 : value;
	}

	/**
	 * Value at index of a multi-valued property; null when there is none.
	 */
	public String getMultiValueValue(int aAttributeType, int index)
	{
		ArrayList<String> values = multiValues.get(aAttributeType);
		if (values == null || index >= values.size())
			return null;
		return values.get(index);
	}

	/**
	 * URL of the resource at index; null when there is no such resource.
	 */
	public String getResourceValue(int aAttributeType, int index)
	{
		if (aAttributeType != UPnP_AV_OBJECT_RES_URL || index >= resources.size())
			return null;
		return resources.get(index).url;
	}

	/**
	 * Duration in seconds of the resource at index; 0 when there is no such resource.
	 */
	public int getResourceValueInt(int aAttributeType, int index)
	{
		if (aAttributeType != UPnP_AV_OBJECT_RES_DURATION || index >= resources.size())
			return 0;
		return resources.get(index).duration;
	}

	public ArrayList<Resource> getRessourcesList()
	{
		return resources;
	}

	/**
	 * URL of the first thumbnail resource (DLNA profile JPEG_TN or PNG_TN), else the preview URL.
	 */
	public String getThumbnailURL()
	{
		for (Resource res : resources)
		{
			if (isThumbnail(res))
				return res.url;
		}
		return getPreviewURL();
	}

	/**
	 * URL of the first resource that is not a thumbnail, else of the first resource; null without
	 * resources.
	 */
	public String getPreviewURL()
	{
		for (Resource res : resources)
		{
			if (!isThumbnail(res))
				return res.url;
		}
		return resources.isEmpty() ? null : resources.get(0).url;
	}

	private static boolean isThumbnail(Resource res)
	{
		return res.protocolInfo != null && res.protocolInfo.contains("_TN");
	}

	/**
	 * The third field of a protocol info: "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3" gives
	 * "audio/mpeg". Null when there is no third field.
	 */
	public static String getMIMEtypeFromProtocolInfo(String protocolInfo)
	{
		String[] fields = protocolInfo.split(":");
		return (fields.length > 2) ? fields[2] : null;
	}

	/**
	 * The title, shown as the label of a picture.
	 */
	@Override
	public String toString()
	{
		return getStringValue(UPnP_AV_OBJECT_TITLE);
	}

	public int	describeContents()
	{
		return 0;
	}

	/**
	 * The order strings, integers, multi-values, resources must match readFromParcel.
	 */
	@Override
    public void writeToParcel(Parcel dest, int flags)
    {
		dest.writeInt(mStringValues.size());
		for (Map.Entry<Integer, String> entry : mStringValues.entrySet())
		{
			dest.writeInt(entry.getKey());
			dest.writeString(entry.getValue());
		}
		dest.writeInt(mIntegerValues.size());
		for (Map.Entry<Integer, Integer> entry : mIntegerValues.entrySet())
		{
			dest.writeInt(entry.getKey());
			dest.writeInt(entry.getValue());
		}
		dest.writeInt(multiValues.size());
		for (Map.Entry<Integer, ArrayList<String>> entry : multiValues.entrySet())
		{
			dest.writeInt(entry.getKey());
			dest.writeStringList(entry.getValue());
		}
		dest.writeInt(resources.size());
		for (Resource res : resources)
		{
			dest.writeString(res.url);
			dest.writeString(res.protocolInfo);
			dest.writeInt(res.duration);
		}
    }

	public void readFromParcel(Parcel in)
	{
		int count = in.readInt();
		for (int i = 0; i < count; i++)
		{
			int key = in.readInt();
			mStringValues.put(key, in.readString());
		}
		count = in.readInt();
		for (int i = 0; i < count; i++)
		{
			int key = in.readInt();
			mIntegerValues.put(key, in.readInt());
		}
		count = in.readInt();
		for (int i = 0; i < count; i++)
		{
			int key = in.readInt();
			ArrayList<String> values = new ArrayList<String>();
			in.readStringList(values);
			multiValues.put(key, values);
		}
		count = in.readInt();
		for (int i = 0; i < count; i++)
		{
			String url = in.readString();
			String protocolInfo = in.readString();
			resources.add(new Resource(url, protocolInfo, in.readInt()));
		}
	}
}
