/*
 * Declares three nested enums with no behaviour of their own: the two video scale modes, the
 * notification screen kinds and the error kinds.
 */
package philips.myremote.tad;

public class TADConstants {

    public enum TADVideoScaleModes {
        FIT_SCREEN,FULL_SCREEN
    }

    public enum NotificationScreen
    {
        GENERAL,
        MAX_TAD,
        WIFI,
        SETTINGS,
        MULTIVIEW,
        PVR,
        CAM,
        DEVICE_LOST,
        CHANNEL_INSTALLATION,
        PLAYBACK
    }

    /**
     * values() and ordinal() follow the declared order, so inserting a constant shifts the
     * ordinals of the constants after it.
     */
    public enum TadError {

        CHANGING_CHANNEL,
        TWO_CONNECTION_ERROR,
        URI_RESTRICTED,
        HD_NOT_CONNECTED,
        DEVICE_LOST,
        CURRENT_CHANNEL_DATA,
        NO_CHANNEL,
        NO_DMS,
        MAX_CLIENT,
        PVR_RECORDING,
        MULTIVIEW,
        BUFFER_UNDER_FLOW,
        CAM,
        DTCP_IP,
        NO_JOINTSPACE,
        GENERIC,
        NO_SIGNAL,
        CONNECTION_TIME_OUT,
        INVALID_INPUT_STREAM,
        BUFFER_OVER_FLOW,
        HANDSHAKE_FAILED,
        DECRYPTION_FAILED;

    }
}
