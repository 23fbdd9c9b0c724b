package standin.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.philips.upnp.UPnPInit;

/**
 * Stands in for the natives of {@link UPnPInit} in the JNIUPnP library: Init_UPnP brings up the
 * library's UPnP stack on the phone's address (the GENA callback server on the port given, any
 * free one for 0, and the SSDP socket), Deinit_UPnP takes it down with the control point and the
 * media server. See {@link JniUpnp}.
 */
@Implements(UPnPInit.class)
public class ShadowUPnPInit
{
    @Implementation
    protected boolean Init_UPnP(String ipadress, int port)
    {
        return JniUpnp.init(ipadress, port);
    }

    @Implementation
    protected void Deinit_UPnP()
    {
        JniUpnp.deinit();
    }
}
