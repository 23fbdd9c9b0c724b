/*
 * Reads and writes the app's persistent settings through Android SharedPreferences, using the
 * context given to setContext, which must be called before any other method. Most settings live in
 * a private preference file whose name equals its key; the voice sync flag uses a file and a key
 * that differ. Setters save with commit(), which writes synchronously, and getters fall back to a
 * fixed default when nothing is stored.
 */
package philips.myremote;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import philips.myremote.utils.TLog;

public class MRAPreferences {
	
	private static final String LOG = MRAPreferences.class.getSimpleName();
	/**
	 * Used by every method, so a null context makes each getter and setter throw
	 * NullPointerException.
	 */
	private static Context m_context;
	
	public static void setContext(Context iContext) {
		m_context = iContext;
	}

	/**
	 * Defaults to 0 when no version was ever saved.
	 */
	public static int getLastVersionInfo() {
		return m_context.getSharedPreferences("LAST_VERSION_INFO", Context.MODE_PRIVATE).getInt("LAST_VERSION_INFO", 0);
	}
	
	public static void setLastVersionInfo(int pVersion) {
		SharedPreferences preference = m_context.getSharedPreferences("LAST_VERSION_INFO", Context.MODE_PRIVATE) ;
		Editor editor = preference.edit();
		editor.putInt("LAST_VERSION_INFO", pVersion);
		// commit() writes before returning; its boolean result is ignored.
		editor.commit();
		TLog.i(LOG, "setLastVersionInfo:" + pVersion);
	}
	
	public static String getLastTADTv () {
		// Defaults to the string "0" when no TV was saved.
		String jsid =  m_context.getSharedPreferences("last_tad_selected_tv", Context.MODE_PRIVATE).getString("last_tad_selected_tv", "0");
		TLog.i(LOG, "Last logo downloaded tv is : " + jsid);
		return jsid;
	}
	
	public static void setLastTADTv(String jsid) {
		SharedPreferences preference = m_context.getSharedPreferences("last_tad_selected_tv", Context.MODE_PRIVATE) ;
		Editor editor = preference.edit();
		editor.putString("last_tad_selected_tv", jsid);
		editor.commit();
		TLog.i(LOG, "Saving logo downloaded tv details");
	}

	public static String getAppDataPath() {
		// Absolute path of the app's cache directory, which Android may clear when storage runs
		// low.
		return m_context.getCacheDir().getAbsolutePath();
	}
	
	public static void saveTadLockPassword (String password) {
		SharedPreferences preference = m_context.getSharedPreferences("tad_lock_password", Context.MODE_PRIVATE) ;
		Editor editor = preference.edit();
		editor.putString("tad_lock_password", password);
		editor.commit();
		TLog.i(LOG, "Saving password");
	}

	public static String getTadLockPassword() {
		// Returns null when no password was saved; the log records only whether one exists, not
		// the value.
		String password = m_context.getSharedPreferences("tad_lock_password", Context.MODE_PRIVATE).getString("tad_lock_password", null);
		TLog.i(LOG, "Password set : " + (password != null));
		return password;
	}
	
	/**
	 * The Boolean is unboxed for putBoolean, so it must not be null.
	 */
	public static void saveTadLockStatus (Boolean password) {
		SharedPreferences preference = m_context.getSharedPreferences("tad_lock_status", Context.MODE_PRIVATE) ;
		Editor editor = preference.edit();
		editor.putBoolean("tad_lock_status", password);
		editor.commit();
		TLog.i(LOG, "Saving status: " + password);
	}

	public static Boolean getTadLockStatus() {
		Boolean status = m_context.getSharedPreferences("tad_lock_status", Context.MODE_PRIVATE).getBoolean("tad_lock_status", false);
		TLog.i(LOG, "status : " + status);
		return status;
	}
	
	public static Boolean getVideoScalingMode() {
		// Defaults to false when no mode was saved.
		Boolean status = m_context.getSharedPreferences("scale_tye_selected", Context.MODE_PRIVATE).getBoolean("scale_tye_selected", false);
		TLog.i(LOG, "status : " + status);
		return status;
	}
	public static void  setVideoScalingMode( boolean pMode){
		SharedPreferences preference = m_context.getSharedPreferences("scale_tye_selected", Context.MODE_PRIVATE) ;
		Editor editor = preference.edit();
		editor.putBoolean("scale_tye_selected", pMode);
		editor.commit();
		TLog.i(LOG, "Saving status: " + pMode);
		
	}
	public static void setvideoRateMode(String pVideoMode) {
		
		SharedPreferences preference = m_context.getSharedPreferences("tad_quality_video", Context.MODE_PRIVATE) ;
		Editor editor = preference.edit();
		editor.putString("tad_quality_video",pVideoMode);
		editor.commit();
		TLog.i(LOG, "SetVideomode:" + pVideoMode);
		
	}
	public static String getvideoRateMode() {
		
		 // Defaults to "Medium" when unset; getBitRate reads the same file and key.
		 String userSetting = m_context.getSharedPreferences("tad_quality_video",
		 Context.MODE_PRIVATE).getString("tad_quality_video", "Medium");
		  return userSetting;
	}
	
	public static int getBitRate(){
		
		String userSetting = m_context.getSharedPreferences("tad_quality_video",
				Context.MODE_PRIVATE).getString("tad_quality_video", "Medium");
		// Maps the quality name, ignoring case, to a bit rate: "low" gives 512, "MEDIUM" or no
		// setting gives 1024, "High" gives 2048, and any other string keeps 512.
		int bitrate = 512;
		if(userSetting.equalsIgnoreCase("Low"))
			bitrate = 512;
		else if(userSetting.equalsIgnoreCase("Medium"))
			bitrate = (1 * 1024);
		else if(userSetting.equalsIgnoreCase("High"))
			bitrate = (2 * 1024);
		
		TLog.i( LOG , "bitrate  : " + bitrate);
		
		return bitrate;
		
	}
	
	public static void setControlAccessibility (int pAccessibility) {
		SharedPreferences preference = m_context.getSharedPreferences("control_accessibility", Context.MODE_PRIVATE) ;
		Editor editor = preference.edit();
		editor.putInt("control_accessibility", pAccessibility);
		editor.commit();
		TLog.i(LOG,"Saving Accessibility: "+ pAccessibility);
	}
	
	public static int getControlAccessibility() {
		// Defaults to 1 when nothing was saved.
		int accessibility = m_context.getSharedPreferences("control_accessibility", Context.MODE_PRIVATE).getInt("control_accessibility", 1);
		TLog.i(LOG, " Accessibility status : " + accessibility);
		return accessibility;
	}

	public static void setContentLengthMode(int pContentLengtMode) {
		
		SharedPreferences preference = m_context.getSharedPreferences("tad_content_length_mode", Context.MODE_PRIVATE) ;
		Editor editor = preference.edit();
		editor.putInt("tad_content_length_mode",pContentLengtMode );
		editor.commit();
		TLog.i(LOG, "setContentLengthRequired:" + pContentLengtMode);
		
	}
	public static int getContentLengthMode() {
		
		// Defaults to 0 when unset.
		int ContentLengtMode = m_context.getSharedPreferences("tad_content_length_mode",
		 Context.MODE_PRIVATE).getInt("tad_content_length_mode", 0);
		 
		  return ContentLengtMode;
	}
	
	/**
	 * The argument must not be null, since it is unboxed for putBoolean.
	 */
	public static void setReminderNotificationStatus(Boolean pReminderNotiStatus) {
		SharedPreferences preference = m_context.getSharedPreferences("TV_GUIDE_REMINDER_NOTIFICATION", Context.MODE_PRIVATE) ;
		Editor editor = preference.edit();
		editor.putBoolean("TV_GUIDE_REMINDER_NOTIFICATION",pReminderNotiStatus);
		editor.commit();
		TLog.i(LOG,"Saving Reminder Notification status: "+ pReminderNotiStatus);
	}
	
	public static Boolean getReminderNotificationStatus() {
		Boolean reminderNotiStatus = m_context.getSharedPreferences("TV_GUIDE_REMINDER_NOTIFICATION", Context.MODE_PRIVATE).getBoolean("TV_GUIDE_REMINDER_NOTIFICATION", false);
		TLog.i(LOG, "Getting Reminder Notification status : " + reminderNotiStatus);
		return reminderNotiStatus;
	}
	
	public static void setReminderTime(int pReminderTime) {
		SharedPreferences preference = m_context.getSharedPreferences("TV_GUIDE_REMINDERS", Context.MODE_PRIVATE) ;
		Editor editor = preference.edit();
		editor.putInt("TV_GUIDE_REMINDERS",pReminderTime);
		editor.commit();
		TLog.i(LOG,"Saving Reminder time: "+ pReminderTime);
	}
	
	public static int getReminderTime() {
		// Defaults to 2 when no reminder time was saved.
		int reminderTime = m_context.getSharedPreferences("TV_GUIDE_REMINDERS", Context.MODE_PRIVATE).getInt("TV_GUIDE_REMINDERS", 2);
		TLog.i(LOG, "Getting Reminder Time : " + reminderTime);
		return reminderTime;
	}
	
	public static void  setIsSyncedToServer( boolean pMode){
		// Stored in the EPG_SPEECHKIT_VOICE file under the EPG_VOICE_SYNCED key;
		// getIsSyncedToServer reads the same pair and defaults to false.
		SharedPreferences preference = m_context.getSharedPreferences("EPG_SPEECHKIT_VOICE", Context.MODE_PRIVATE) ;
		Editor editor = preference.edit();
		editor.putBoolean("EPG_VOICE_SYNCED", pMode);
		editor.commit();
		TLog.i(LOG, "Saving status: " + pMode);
		
	}
	public static boolean getIsSyncedToServer() {
		return m_context.getSharedPreferences("EPG_SPEECHKIT_VOICE", Context.MODE_PRIVATE).getBoolean("EPG_VOICE_SYNCED", false);
	}

}
