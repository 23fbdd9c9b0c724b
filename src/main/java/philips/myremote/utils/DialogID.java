/*
 * Holds the integer identifiers the app uses for its dialogs, one constant per dialog kind. The
 * values run from 1 to 27 with no duplicates, but 10 and 11 are unassigned and the order of
 * declaration does not follow the numbers. Check the whole list before adding a value so that two
 * dialogs never share an identifier.
 */
package philips.myremote.utils;

public class DialogID {

   public static final int NO_WIFI = 1;

   public static final int CURRENT_DEVICE_LOST = 2;

   public static final int RECONNECTING = 3;

   public static final int NO_SIMPLY_SHARE = 4;

   public static final int RENDERER_NOT_AVAILABLE = 5;

   public static final int SERVER_NOT_AVAILABLE = 6;

   public static final int CURRENT_RENDERER_LOST = 7;

   public static final int RENDERER_CANNOT_INTERRUPT = 8;

   public static final int CHANGE_LOCAL_SERVER_NAMES = 9;

   public static final int LOCAL_SERVER_START_FAILED = 12; // internal server

   public static final int LOCAL_SERVER_SD_CARD_ERROR = 13; // internal server

   public static final int LOCAL_SERVER_WIFI_ERROR = 14; // internal server

   public static final int LOCAL_SERVER_START_CANCELED = 15;

   /**
    * Uses 27 because 16, the next number in sequence, is already taken by RENDERER_NOT_SELECTED at
    * the end of the list.
    */
   public static final int LOCAL_SERVER_UNKNOWN = 27;

   public static final int CURRENT_SOURCE_LOST = 17;

   public static final int CHANGE_DEVICE_NAMES = 18;

   public static final int CONTENT_NOT_SUPPORTED = 19;

   public static final int PLEASE_WAIT_DIALOG = 20;

   public static final int WIFI_NOT_ENABLED = 21;

   public static final int NO_PLAYBACK_TV_FOUND = 22;

   public static final int HOTELTV_FILTER = 23;

   public static final int HOTELTV_PIN = 24;

   public static final int NO_EPG_DEVICE = 25;

   public static final int SEARCHING = 26;

   public static final int RENDERER_NOT_SELECTED = 16;
}
