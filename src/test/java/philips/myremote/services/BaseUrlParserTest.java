/*
 * Checks that BaseUrlParser turns a UPnP device description into one SSDPdevice per device
 * element, the root first and then the embedded devices. It also checks that parsing an empty
 * reply clears the list left by an earlier parse.
 */
package philips.myremote.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseUrlParserTest {

    /**
     * The root device has a namespaced XScreen element, two icons and one embedded device with
     * only a name and UDN, so the parser must read namespaced, nested and partial fields.
     */
    private static final String DESCRIPTION = "<?xml version=\"1.0\"?>"
            + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\" xmlns:pns=\"urn:philips-com:pns\">"
            + "<device><friendlyName>Living room</friendlyName><manufacturer>Philips</manufacturer>"
            + "<modelName>32PFL7606H</modelName><modelDescription>TV</modelDescription>"
            + "<UDN>uuid:tv-1</UDN><presentationURL>remote.html</presentationURL><pns:XScreen>1</pns:XScreen>"
            + "<iconList><icon><height>48</height><url>/icon48.png</url></icon>"
            + "<icon><height>120</height><url>/icon120.png</url></icon></iconList>"
            + "<deviceList><device><friendlyName>Renderer</friendlyName><UDN>uuid:dmr-1</UDN></device></deviceList>"
            + "</device></root>";

    @Test
    public void readsRootAndEmbeddedDevicesOfADescription() {
        BaseUrlParser parser = new BaseUrlParser();
        parser.parse(DESCRIPTION);

        assertEquals(2, parser.getDevicesList().size());
        // Index 0 is the root device and index 1 the embedded one, in document order.
        BaseUrlParser.SSDPdevice tv = parser.getDevicesList().get(0);
        assertEquals("Living room", tv.friendlyName);
        assertEquals("Philips", tv.manufacturer);
        assertEquals("32PFL7606H", tv.modelName);
        assertEquals("uuid:tv-1", tv.UDN);
        assertEquals("remote.html", tv.presentationURL);
        assertEquals("1", tv.xScreen);
        assertEquals(2, tv.iconList.size());
        // Icons keep document order and their values stay strings, so the height is compared as
        // the text "120".
        assertEquals("120", tv.iconList.get(1).height);
        assertEquals("/icon120.png", tv.iconList.get(1).url);
        // The embedded device's fields stay with it.
        assertEquals("uuid:dmr-1", parser.getDevicesList().get(1).UDN);
        // The embedded device has no manufacturer element, so the root's value must not be copied
        // into it.
        assertEquals(null, parser.getDevicesList().get(1).manufacturer);
    }

    @Test
    public void aFailedFetchLeavesNoDevices() {
        BaseUrlParser parser = new BaseUrlParser();
        parser.parse(DESCRIPTION);
        // The same parser is reused: an empty reply, as after a failed fetch, must drop the two
        // devices found by the first parse.
        parser.parse("");
        assertTrue(parser.getDevicesList().isEmpty());
    }
}
