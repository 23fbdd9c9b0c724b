/*
 * Callbacks for devices arriving and leaving, both in general and as media servers or renderers,
 * and for AVT and CDS updates; UPnPControlPoint implements these and forwards them.
 */
package com.philips.upnp;

public interface IUPnPControlPointEvents {
	void deviceArriving(UPnPDeviceInfo arrivingDevice);
	void deviceLeaving(UPnPDeviceInfo leavingDevice);
	void avtDeviceUpdate(UPnPEventInfo updatedDevices);
	void cdsDeviceUpdate(UPnPEventInfo updatedDevices);
	void mediaServerDeviceArriving(UPnPDeviceInfo arrivingMediaServer);
	void mediaServerDeviceLeaving(UPnPDeviceInfo leavingMediaServer);
	void mediaRendererDeviceArriving(UPnPDeviceInfo arrivingMediaRenderer);
	void mediaRendererDeviceLeaving(UPnPDeviceInfo leavingMediaRenderer);
}
