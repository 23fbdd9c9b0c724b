/*
 * Holds app-wide constants: the time for showing the device search, and the string names that
 * identify settings, information and view screens.
 */
package philips.myremote;

/**
 * Application general configuration definition file.
 * 
 */
public final class Conf {

	/**
	 * 60 * 1000 gives 60000 ms, one minute.
	 */
	public static final int SHOW_SEARCHING_FOR_DEVICES_TIME = 60 * 1000; // in milliseconds
	public static final String FRAGMENT_NAME = "FRAGMENT_NAME";

	public static final String TAD_SETTINGS = "TADSettings";
	public static final String LEGAL_NOTICE = "LegalNotice";
	public static final String JOINT_SPACE_NOTICE = "JointSpaceNotice";

	public static final String TV_GUIDE_SETTINGS = "TVGuideSettings";
	public static final String TV_GUIDE_INFO = "TVGuideInformation";

	public static final String TAD_INFO = "TADInformation";

	public static final String CONTROL_SETTINGS = "ControlSettings";
	public static final String CONTROL_INFO = "ControlInformation";

	public static final String SIMPLY_SHARE_SETTINGS = "SimplyShareSettings";
	public static final String SIMPLY_SHARE_INFO = "SimplyShareInformation";

	public static final String GETTING_STARTED_INFO = "GettingStartedInformation";

	public static final String EPG_VIEW_CONTROLLER="EPGViewController";
	
}
