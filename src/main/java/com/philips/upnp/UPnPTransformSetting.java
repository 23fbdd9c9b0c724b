package com.philips.upnp;

/**
 * A transform setting for SetTransform: the mode and the setting, read through the keys below.
 */
public class UPnPTransformSetting
{
	public static final int TRANSFORM_SETTING_MODE = 0;
	public static final int TRANSFORM_SETTING_VALUE = 1;

	private final String mMode;
	private final String mSetting;

	public UPnPTransformSetting(String mode, String setting)
	{
		mMode = mode;
		mSetting = setting;
	}

	/**
	 * Null for any other key.
	 */
	public String getStringValue(int aAttributeType)
	{
		String value = null;
		switch(aAttributeType)
		{
			case TRANSFORM_SETTING_MODE:
				value = mMode;
				break;
			case TRANSFORM_SETTING_VALUE:
				value = mSetting;
				break;
			default:
				break;
		}
		return value;
	}
}
