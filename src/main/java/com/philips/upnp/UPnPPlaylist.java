/*
 * Holds a playlist of UPnPAVObject items, its type label and a set of numeric and text attributes,
 * and moves them between processes as a Parcelable. Attributes are read and written through
 * integer keys. Keys 1 to 5 go through the integer accessors, and keys 0 and 6 to 9 go through the
 * string accessors. The setters ignore any other key, and the getters return a default for it.
 * writeToParcel and readFromParcel share one fixed field order, which the CREATOR relies on to
 * rebuild a copy.
 */
package com.philips.upnp;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;

public class UPnPPlaylist implements Parcelable
{
    /**
     * Attribute keys for the get and set methods; a key used with the wrong kind of accessor falls
     * to its default branch.
     */
    public static final int UPnP_PLAYLIST_TYPE				= 0;
	public static final int UPnP_PLAYLIST_MAX_CHUNK_LENGTH  = 1;
	public static final int UPnP_PLAYLIST_DATA_LENGTH_USED  = 2;
	public static final int UPnP_PLAYLIST_TOTAL_LENGTH_AVAILABLE = 3;
	public static final int UPnP_PLAYLIST_TRACK_MIN         = 4;
	public static final int UPnP_PLAYLIST_TRACK_MAX         = 5;
	public static final int UPnP_PLAYLIST_MIME_TYPE         = 6;
	public static final int UPnP_PLAYLIST_STATE  			= 7;
	public static final int UPnP_PLAYLIST_EXTENDED_TYPE     = 8;
	public static final int UPnP_PLAYLIST_ALLOWED_FORMATS   = 9;
	
	/**
	 * Type codes accepted by the collection constructors; any other code leaves the type unset
	 * (null).
	 */
	public static int STATIC_PLAYLIST    = 100;
	public static int STREAMING_PLAYLIST = 101;
	
  
	/**
	 * Stays null until a collection constructor gets a non-null argument or readFromParcel sets
	 * it; the size and item methods need it to be set.
	 */
	private ArrayList<UPnPAVObject> mAVObjectList = null;

    private String				    mPlaylistMIMEType		     = "text/xml";
    private String				    mPlaylistState			     = "Idle";
    private String				    mPlaylistExtendedType   	 = null;
    private String				    mPlaylistAllowedFormats 	 = null;
    private String				    mPlaylistType			     = null;
    private int						mPlaylistMaxChunkLength		 = 0;
    private int						mPlaylistDataLengthUsed		 = 0;
    private int						mPlaylistTotalLengthAvail	 = 0;
    /**
     * -1 marks an unset track bound, which is the same value getIntegerValue returns for an
     * unknown key.
     */
    private int						mPlaylistTrackMin			 = -1;
    private int						mPlaylistTrackMax			 = -1;
	  
	public static final Parcelable.Creator<UPnPPlaylist> CREATOR = new Parcelable.Creator<UPnPPlaylist>()
	{
        public UPnPPlaylist createFromParcel(Parcel in) {
            return new UPnPPlaylist(in);
        }

        public UPnPPlaylist[] newArray(int size) {
            return new UPnPPlaylist[size];
        }
    };
    
    public UPnPPlaylist()
    {
    	super();
    }
    
    public UPnPPlaylist(Parcel in)
    {
    	super();
    	readFromParcel(in);
    }
    
	/**
	 * Keeps the caller's list itself rather than a copy, so later changes to that list show up in
	 * this playlist; a null collection leaves the list null.
	 */
	public UPnPPlaylist(ArrayList<UPnPAVObject> aCollection, int aPlaylistTypeOfPlaylist)
	{
		if(aCollection != null)
		{
			mAVObjectList = new ArrayList<UPnPAVObject>();
			this.mAVObjectList = aCollection;
		}
		if (aPlaylistTypeOfPlaylist == STATIC_PLAYLIST)
		{
			mPlaylistType = "Static";
		}
		else if (aPlaylistTypeOfPlaylist == STREAMING_PLAYLIST)
		{
			mPlaylistType = "Streaming";
		}
	}

	/**
	 * Copies the array items into a new list. The type label is set only when the array is
	 * non-null, so a null array leaves both the list and the type null.
	 */
	public UPnPPlaylist(UPnPAVObject[] aCollection, int aPlaylistTypeOfPlaylist)
	{
		if(aCollection != null)
		{
			mAVObjectList = new ArrayList<UPnPAVObject>();
			Collections.addAll(this.mAVObjectList, aCollection);
			if (aPlaylistTypeOfPlaylist == STATIC_PLAYLIST)
			{
				mPlaylistType = "Static";
			}
			else if (aPlaylistTypeOfPlaylist == STREAMING_PLAYLIST)
			{
				mPlaylistType = "Streaming";
			}
		}
	}

	// ********** Set values ********** //
	public void setIntegerValue(int aAttributeType, int aValue)
	{
		switch(aAttributeType)
		{
			case UPnP_PLAYLIST_MAX_CHUNK_LENGTH:
				mPlaylistMaxChunkLength = aValue;
				break;
			case UPnP_PLAYLIST_DATA_LENGTH_USED:
				mPlaylistDataLengthUsed = aValue;
				break;
			case UPnP_PLAYLIST_TOTAL_LENGTH_AVAILABLE:
				mPlaylistTotalLengthAvail = aValue;
				break;
			case UPnP_PLAYLIST_TRACK_MIN:
				mPlaylistTrackMin = aValue;
				break;
			case UPnP_PLAYLIST_TRACK_MAX:
				mPlaylistTrackMax = aValue;
				break;
			default:
				break;
		}
	}
	
	// ********** Get values ********** //
	public int getIntegerValue(int aAttributeType)
	{
		// Returns -1 for keys without an integer field, such as UPnP_PLAYLIST_TYPE or
		// UPnP_PLAYLIST_MIME_TYPE.
		int  value = -1;
		switch(aAttributeType)
		{
			case UPnP_PLAYLIST_MAX_CHUNK_LENGTH:
				value = mPlaylistMaxChunkLength;
				break;
			case UPnP_PLAYLIST_DATA_LENGTH_USED:
				value = mPlaylistDataLengthUsed;
				break;
			case UPnP_PLAYLIST_TOTAL_LENGTH_AVAILABLE:
				value = mPlaylistTotalLengthAvail;
				break;
			case UPnP_PLAYLIST_TRACK_MIN:
				value = mPlaylistTrackMin;
				break;
			case UPnP_PLAYLIST_TRACK_MAX:
				value = mPlaylistTrackMax;
				break;
			default:
				break;
		}
		return value;
	}

	// ********** Set values ********** //
	public void setStringValue(int aAttributeType, String aValue)
	{
		// Null is stored as an empty string, so values set here are never null.
		if (aValue == null)
			aValue = "";
		switch(aAttributeType)
		{
			case UPnP_PLAYLIST_MIME_TYPE:
				mPlaylistMIMEType = aValue;
				break;
			case UPnP_PLAYLIST_STATE:
				mPlaylistState = aValue;
				break;
			case UPnP_PLAYLIST_EXTENDED_TYPE:
				mPlaylistExtendedType = aValue;
				break;
			case UPnP_PLAYLIST_ALLOWED_FORMATS:
				mPlaylistAllowedFormats = aValue;
				break;
			// Overrides the label from the constructor; any text is accepted, not only "Static" or
			// "Streaming".
			case UPnP_PLAYLIST_TYPE:
				mPlaylistType = aValue;
				break;
			default:
				break;
		}
	}

	// ********** Get values ********** //
	public String getStringValue(int aAttributeType)
	{
		// Unknown keys give "", but the extended type, allowed formats and type can still give
		// null if they were never set.
		String value = "";
		switch(aAttributeType)
		{
			case UPnP_PLAYLIST_MIME_TYPE:
				value = mPlaylistMIMEType;
				break;
			case UPnP_PLAYLIST_STATE:
				value = mPlaylistState;
				break;
			case UPnP_PLAYLIST_EXTENDED_TYPE:
				value = mPlaylistExtendedType;
				break;
			case UPnP_PLAYLIST_ALLOWED_FORMATS:
				value = mPlaylistAllowedFormats;
				break;
			case UPnP_PLAYLIST_TYPE:
				value = mPlaylistType;
				break;
			default:
				break;
		}
		return value;
	}
	 
	public boolean hasMoreThanOneItem()
    {
    	if (mAVObjectList.size() > 1)
    		return true;
    	return false;
    }
    
    public boolean isStreamingPlaylist()
    {
        // Anything other than "Static" counts as streaming, so a type of "" set through
        // setStringValue returns true; a null type throws NullPointerException.
        if(mPlaylistType.equals("Static"))
            return false;
        else
            return true;
    }
    
    public boolean isStaticPlaylist()
    {
        // Anything other than "Streaming" counts as static; a null type throws
        // NullPointerException.
        if(mPlaylistType.equals("Streaming"))
            return false;
        else
            return true;
    }
    
    public ArrayList<UPnPAVObject> getPlaylistObjectsList()
    {
    	// Returns the stored list itself, so changes the caller makes to it change this playlist.
    	return mAVObjectList;
    }
    
    public int getNrItemsInPlaylist()
    {
    	return mAVObjectList.size();
    }
    
	public int	describeContents()
	{
		return 0;
	}
	
	/**
	 * Write playlist details to a Parcel Object
	 */
	@Override
    public void writeToParcel(Parcel dest, int flags)
    {
		// Write playlist details
		dest.writeString(mPlaylistType);
		// Fields are written in the same order readFromParcel reads them, type first; changing the
		// order on only one side shifts every later value.
		dest.writeInt(mPlaylistMaxChunkLength);
		dest.writeInt(mPlaylistDataLengthUsed);
		dest.writeInt(mPlaylistTotalLengthAvail);
		dest.writeInt(mPlaylistTrackMin);
		dest.writeInt(mPlaylistTrackMax);

		// Write playlist metadetails
		dest.writeString(mPlaylistMIMEType);
		dest.writeString(mPlaylistState);
		dest.writeString(mPlaylistExtendedType);
		dest.writeString(mPlaylistAllowedFormats);
		// an empty array is written when there is no item list
		if(mAVObjectList!=null)
			dest.writeParcelableArray(mAVObjectList.toArray(new UPnPAVObject[mAVObjectList.size()]), 1);
		else
			dest.writeParcelableArray(new UPnPAVObject[0], 1);
    }
	
	/**
	 * Replaces every field from the parcel in writeToParcel's order; the Parcel constructor also
	 * runs it.
	 */
	public void readFromParcel(Parcel in)
	{
		// Read playlist details
		mPlaylistType = in.readString();
		mPlaylistMaxChunkLength = in.readInt();
		mPlaylistDataLengthUsed = in.readInt();
		mPlaylistTotalLengthAvail = in.readInt();
		mPlaylistTrackMin = in.readInt();
		mPlaylistTrackMax = in.readInt(); 
		
		// Read playlist meta-details
		mPlaylistMIMEType = in.readString();  
		mPlaylistState = in.readString();   
		mPlaylistExtendedType = in.readString();  
		mPlaylistAllowedFormats = in.readString();  
		// Read playlist items
		Parcelable[] par = in.readParcelableArray(UPnPAVObject.class.getClassLoader());
		
		// Any non-null array, even an empty one, replaces the list with a fresh one, so a playlist
		// written with no list comes back with an empty list rather than null.
		if(par != null)
		{
			mAVObjectList = new ArrayList<UPnPAVObject>();
			for(Parcelable item : par)
			{
				// Each element is cast, so an element that is not a UPnPAVObject throws
				// ClassCastException.
				mAVObjectList.add((UPnPAVObject) item);
			}
		}
	}            
}
