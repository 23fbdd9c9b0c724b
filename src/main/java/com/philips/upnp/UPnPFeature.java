/*
 * Holds a name and an object ID as two strings that Android can send between components in a
 * Parcel. Callers set the fields through the two-argument constructor or through setStringValue
 * and getStringValue, which choose a field by an integer selector.
 */
package com.philips.upnp;

import android.os.Parcel;
import android.os.Parcelable;

public class UPnPFeature implements Parcelable {

	public static final Parcelable.Creator<UPnPFeature> CREATOR = new Parcelable.Creator<UPnPFeature>() {
		public UPnPFeature createFromParcel(Parcel in) {
			return new UPnPFeature(in);
		}

		public UPnPFeature[] newArray(int size) {
			return new UPnPFeature[size];
		}
	}

	;

	/**
	 * Selectors for setStringValue and getStringValue. Any other value is ignored by the setter
	 * and makes the getter return null.
	 */
	private static final int FEATURE_NAME = 0;
	private static final int FEATURE_OBJECT_ID = 1;

	private String name = null;
	private String objectID = null;

	public UPnPFeature() {

	}

	public UPnPFeature(Parcel in) {
		readFromParcel(in);
	}

	public UPnPFeature(String _Name, String _ID) {
		name = _Name;
		objectID = _ID;
	}

	public void setStringValue(int valueID, String value) {
		switch (valueID) {
		case FEATURE_NAME:
			name = value;
			break;
		case FEATURE_OBJECT_ID:
			objectID = value;
			break;
		default:
			break;
		}
	}

	public String getStringValue(int valueID) {
		String result = null;
		switch (valueID) {
		case FEATURE_NAME:
			result = name;
			break;
		case FEATURE_OBJECT_ID:
			result = objectID;
			break;
		default:
			break;
		}
		return result;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Writes name before objectID. readFromParcel reads in the same order, so changing one order
	 * without the other swaps the two fields.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(objectID);
	}

	public void readFromParcel(Parcel in) {
		name = in.readString();
		objectID = in.readString();
	}

}
