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

	/**
	 * The browsing methods below are for content providers; here they do nothing, and the
	 * browse calls return -1 (failure).
	 */
	public void freeViews() {
		//Nothing to do here.
	}

	public void setViewManager(int resourceID) {
		//Nothing to do here.
	}

	public void closeLibraryList() {
		//Nothing to do here.
	}

	public int browseUp() {
		return -1;
	}

	public int browseDown(String objectId, String titleRef, Boolean directChildren) {
		return -1;
	}
}
