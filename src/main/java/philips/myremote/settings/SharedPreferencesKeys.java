/*
 * Holds the shared preference key strings and a few slideshow interval limits, so every reader and
 * writer of a setting spells its key the same way. The string values, not the constant names, are
 * what get persisted. If a value is changed, data saved under the old string is no longer found by
 * lookups that use the new one.
 */
package philips.myremote.settings;

public class SharedPreferencesKeys {
   
   public static final String MRA_LAST_VERSION_INFO = "LAST_VERSION_INFO";
   public static final String LAST_TAD_SELECTED_TV= "last_tad_selected_tv";
   /**
    * The persisted key text is spelled scale_tye_selected, and existing data is found only under
    * that exact spelling.
    */
   public static final String SCALE_TYPE_SELECTED="scale_tye_selected";
   
   public static final String PREFS_NAME = "lastUsed";
   public static final String CURRENT_RENDERER_NAME = "CURRENT_RENDERER_NAME";
   public static final String CURRENT_RENDERER_ID = "CURRENT_RENDERER_ID";
   public static final String CURRENT_SERVER_NAME = "CURRENT_SERVER_NAME";
   public static final String CURRENT_SERVER_ID = "CURRENT_SERVER_ID";
   public static final String UPNP_CLASS = "UPNP_CLASS";
   public static final String CONTROL_ACCESSIBILITY = "control_accessibility";
   
   public static final String EPG_SERVER_URL = "epg_server_url";
   
   public static final String IS_DEVICE_DETECTED = "is_device_detected";
   
   public static final String SHARED_PREF_AUDIOPLAYER_REPEAT_STATE = "audioplayerRepeatState";
   public static final String SHARED_PREF_AUDIOPLAYER_SHUFFLE_STATE = "audioplayerShuffleState";
   /**
    * This key and SLIDE_SHOW_INTERVAL are different strings, so a value saved under one is not
    * visible through the other.
    */
   public static final String SHARED_PREF_SLIDESHOW_INTERVAL = "slideshowInterval";
   public static final String SHARED_PREF_IS_LOCAL_SERVER_ON = "localServerState";
   public static final String SHARED_PREF_LOCAL_SERVER_NAME = "localServerName";
   public static final String SHARED_PREF_SELECTED_NET_TV = "selectedNetTv";
   /**
    * The default of 5 lies inside the minimum of 3 and the maximum of 30, so it passes any check
    * against these bounds.
    */
   public static final int SLIDESHOW_DEFAULT_INTERVAL_TIME=5;
   public static final int SLIDESHOW_MAX_INTERVAL_TIME=30;
   public static final int SLIDESHOW_MIN_INTERVAL_TIME=3;
   public static final String SHARED_PREF_CONSECUTIVE_RUN = "SHARED_PREF_CONSECUTIVE_RUN";
   
   public static final String TV_GUIDE_REMINDER_NOTIFICATION = "TV_GUIDE_REMINDER_NOTIFICATION";
   public static final String TV_GUIDE_REMINDERS = "TV_GUIDE_REMINDERS";
   public static final String TV_GUIDE_LANGUAGE_CODE = "TV_GUIDE_LANGUAGE_CODE";
   
   public static final String TAD_LOCK_PASSWORD = "tad_lock_password";
   public static final String TAD_LOCK_STATUS = "tad_lock_status";
   
   public static final String EPG_VOICE_PREFS_NAME = "EPG_SPEECHKIT_VOICE";
   public static final String EPG_VOICE_FIRSTDATE = "EPG_VOICE_FIRSTDATE";
   public static final String EPG_VOICE_BILLEDDATE = "EPG_VOICE_BILLEDDATE";
   /**
    * The stored key text is EPG_VOICE_SYNCED, which is shorter than the constant's name.
    */
   public static final String EPG_VOICE_SYNCED_WITH_SERVER = "EPG_VOICE_SYNCED";
   public static final String EPG_VOICE_IS_LOGGED_FIRST_TIME_USAGE = "EPG_VOICE_IS_LOGGED_FIRST_TIME_USAGE";
   public static final String EPG_VOICE_IS_LOGGED_BILLED_TIME_USAGE = "EPG_VOICE_IS_LOGGED_BILLED_TIME_USAGE";
   
   public static final String SUBTITLES_SETTINGS = "subtitles_settings";
   public static final String SLIDE_SHOW_INTERVAL="SLIDE_SHOW_INTERVAL";
   public static final String TAD_CONTENT_LENGTH_MODE = "tad_content_length_mode";
   public static final String TAD_QUALITY_VIDEO = "tad_quality_video";
}
