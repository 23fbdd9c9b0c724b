/*
 * Wraps a presentation URL as a device service and marks the service with the web remote
 * capability when it is built.
 */
package philips.myremote.services;

public class WebRemoteService extends DeviceService {
	
	private final String presentationURL;
	
	public WebRemoteService(String presentationURL) {
		this.presentationURL = presentationURL;
		setCapability(ServiceCapability.WEB_REMOTE);
	}
	
	public String getPresentationURL() {
		return this.presentationURL;
	}
	
}
