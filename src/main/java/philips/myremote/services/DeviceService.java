package philips.myremote.services;

/**
 * Capability stays 0 until a subclass or caller sets it; stop and free do nothing here.
 */
public class DeviceService {
	
	private int capability;

	public int getCapability() {
		return capability;
	}

	public void setCapability(final int capability) {
		this.capability = capability;
	}
	
	public void stop() {
		//Nothing to do here.
	}
	
	public void free() {
		//Nothing to do here.
	}
}
