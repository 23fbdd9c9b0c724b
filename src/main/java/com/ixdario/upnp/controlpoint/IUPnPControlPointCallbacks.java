package com.ixdario.upnp.controlpoint;

import com.philips.upnp.UPnPDeviceInfo;
import com.philips.upnp.UPnPEventInfo;

/**
 * Methods to be implemented to get notified of the UPnP Control Point Events. 
 */
public interface IUPnPControlPointCallbacks{
	/**Notification to register with Control Point service*/
	void serviceEnabled();
	/**Notification of Control Point service gone*/
	void serviceDisabled();
	/**Device announced its presence*/
	void deviceArriving(UPnPDeviceInfo device);
	/**Device left network*/
	void deviceLeaving(UPnPDeviceInfo device);
	/**Media Server Device announced its presence. Called before deviceArriving*/
	void mediaServerDeviceArriving(UPnPDeviceInfo device);
	/**Media Server Device left network. Called after deviceLeaving*/
	void mediaServerDeviceLeaving(UPnPDeviceInfo device);
	/**Media Renderer Device announced its presence. Called before deviceArriving*/
	void mediaRendererDeviceArriving(UPnPDeviceInfo device);
	/**Media Renderer Device left network. Called after deviceLeaving*/
	void mediaRendererDeviceLeaving(UPnPDeviceInfo device);
	/**CDS Event that device update occured*/
	void cdsSystemUpdate(UPnPEventInfo eventInfo);
	/**CDS Event that container(files or folder) update occoured*/
	void cdsContainerUpdate(UPnPEventInfo eventInfo);
	/**AVT Event that device updates*/
	void avtDeviceUpdate(UPnPEventInfo eventInfo);
	/**Remote Controller Service Event that device updates*/
	void rcsDeviceUpdate(UPnPEventInfo eventInfo);
}
