package com.philips.upnp;

/**
 * One GENA event of a subscribed device, as the native control point passes it to avtDeviceUpdate
 * and cdsDeviceUpdate. Strings are also read through the keys below.
 */
public class UPnPEventInfo
{
    /**
     * Keys for getStringValue.
     */
    public static final int UPnP_EVENT_INFO_UDN                  = 2;
    public static final int UPnP_EVENT_INFO_CONTAINER_UPDATE_IDS = 21;

    /**
     * AVTransport/RenderingControl events: 0 AVTransport, 1 RenderingControl.
     * ContentDirectory events: 0 SystemUpdateID, 1 ContainerUpdateIDs.
     */
    public int deviceSubCode;
    /**
     * UDN of the device that sent the event.
     */
    public String UDN;
    /**
     * AVTransport TransportState, e.g. "PLAYING", "PAUSED_PLAYBACK", "STOPPED", "NO_MEDIA_PRESENT";
     * compared without case.
     */
    public String transportState;
    /**
     * The renderer's current item.
     */
    public UPnPAVObject avObject;
    /**
     * Duration of the current track, in seconds.
     */
    public long TrackDuration;
    /**
     * ContentDirectory ContainerUpdateIDs: "id,updateId" pairs joined by commas.
     */
    public String ContainerUpdateIDs;

    /**
     * Null for any other key.
     */
    public String getStringValue(int aAttributeType)
    {
        String value = null;
        switch(aAttributeType)
        {
            case UPnP_EVENT_INFO_UDN:
                value = UDN;
                break;
            case UPnP_EVENT_INFO_CONTAINER_UPDATE_IDS:
                value = ContainerUpdateIDs;
                break;
            default:
                break;
        }
        return value;
    }
}
