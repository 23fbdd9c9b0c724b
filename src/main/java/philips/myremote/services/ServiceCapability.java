/*
 * Capability bit flags, each a distinct power of two, so a service can OR several into one int and
 * test each with AND; for example, VIRTUAL_REMOTE | WEB_REMOTE is 0x0C.
 */
package philips.myremote.services;

public class ServiceCapability {

    public static int NONE = 0x0;
    public static int PLAYBACK_CONTROLLER = 0x01;
    public static int CONTENT_PROVIDER = 0x02;
    public static int VIRTUAL_REMOTE = 0x04;
    public static int WEB_REMOTE = 0x08;
    public static int EPG_CONTROLLER = 0x10;
    public static int LOCAL_CONTENT_PROVIDER = 0x20;
    public static int TAKE_AWAY_DISPLAY = 0x40;
    public static int WAKEUP_ON_WIRELESS_LAN = 0x80;
    public static int DATA_SERVICE = 0x100;
    public static int JSON_NOTIFICATION_SERVICE = 0x200;
    public static int ALL = 0xFF;

}
