/*
 * Checks EPGUtils's URL builders, its epg action link patterns, query parsing and reading of the
 * linked TV list, against the EPG server that the StandIns rule provides. @Before sets the default
 * time zone to GMT+05:30 for each test and @After restores it, which fixes the offset parameter in
 * the expected URLs at 330 minutes. linked() builds the MRADevice that the URL builders read. The
 * expected URLs are built from the server's base URL and the phone's EPG id, which are both read
 * once per test.
 */
package philips.myremote.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import philips.myremote.StandIns;
import philips.myremote.epg.EPGUtils.EpgDevice;
import philips.myremote.services.MRADevice;
import standin.epg.StandInEpgServer;

/**
 * The rules of the guide's links with the EPG server: the URLs the app builds, the philips://
 * links it takes from the pages, and the TV list it reads.
 */
@RunWith(RobolectricTestRunner.class)
public class EPGUtilsTest {

    @Rule
    public final StandIns standIns = new StandIns();

    private StandInEpgServer epg;
    private String server;
    private String udid;
    private TimeZone zone;

    @Before
    public void server() throws Exception {
        // Saved first so @After can restore it; otherwise the changed default would carry over
        // into later tests in the same JVM.
        zone = TimeZone.getDefault();
        // GMT+05:30 is 5 × 60 + 30 = 330 minutes ahead, the offset in the URLs below; a half-hour
        // zone would expose an offset counted in whole hours.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        epg = standIns.epg();
        server = epg.getBaseUrl();
        // Read once so the expected URLs carry the same id the builders insert.
        udid = EPGUtils.getEpgUuid();
    }

    @After
    public void zone() {
        TimeZone.setDefault(zone);
    }

    private static MRADevice linked(String jointSpaceId, String epgId) {
        return new MRADevice(jointSpaceId, epgId, "true", "AC0", new ArrayList<String>(Arrays.asList("AC0", "AS0")));
    }

    @Test
    public void guideUrlsNameTheTvAndPhoneAndAddTheReminderOrSource() {
        MRADevice tv = linked("js-0001", "EPG-1");
        // friendlyName is robolectric, the device model under Robolectric, not a TV name; the
        // flags after it are all 0 for this device.
        String guide = server + "/?appId=philips.oneremote&UDID=" + udid
                + "&jointSpaceId=js-0001&epgId=EPG-1&friendlyName=robolectric&offset=330&accessible=0&tad=0&rec=0"
                + "&pushurl=0&version=3.0&langcode=en&appApiVersion=0.12.3";
        assertEquals(guide, EPGUtils.createEpgUrl(tv));
        // Reminder and source URLs are the guide URL with one extra parameter appended.
        assertEquals(guide + "&reminderId=M7", EPGUtils.createRemainderUrl(tv, "M7"));
        assertEquals(guide + "&favId=AS0", EPGUtils.createSourceEpgUrl(tv, "AS0"));
        // The search URL has its own parameter order and ends with a lowercase udid parameter.
        assertEquals(server + "/Search.aspx?epgId=EPG-1&items=Late News&referrer=EPG&searchType=Voice&tad=0&rec=0"
                + "&pushurl=0&offset=330&accessible=0&udid=" + udid,
                EPGUtils.getSearchUrl(tv, "Late News", "EPG", "Voice"));
    }

    @Test
    public void serviceUrlsGoToTheServerAndTheUsageLogBesideIt() {
        // root is the server URL without its trailing /myremote, since the event log URLs sit
        // beside it under /eventlog.
        String root = server.substring(0, server.length() - "/myremote".length());
        MRADevice tv = linked("js-0001", "EPG-1");
        assertEquals(server + "/interfaces/GetTVList.ashx?appId=philips.oneremote&UDID=" + udid,
                EPGUtils.createLinkedDevicesUrl());
        assertEquals(server + "/interfaces/GetTVList.ashx?appId=philips.oneremote&UDID=" + udid + "&epgId=EPG-1",
                EPGUtils.createSpecificDeviceLinkedUrl("EPG-1"));
        assertEquals(server + "/interfaces/Unlink.ashx?appId=philips.oneremote&udId=" + udid + "&epgId=EPG-1",
                EPGUtils.createUnlinkDeviceUrl("EPG-1"));
        assertEquals(server + "/interfaces/GetNowNext.ashx?ChannelIds=c1,c2&epgid=EPG-1&nrOfPrograms=2",
                EPGUtils.createLinkedNownextUrl("c1,c2", "EPG-1", 2));
        assertEquals(server + "/interfaces/RegisterUuId.ashx?uuId=" + udid + "&registrationId=r-1",
                EPGUtils.getRegistrationURL("r-1"));
        assertEquals(server + "/interfaces/SubscribeReminder.ashx?uuId=" + udid + "&reminderTime=15",
                EPGUtils.getSubscribeURL("15"));
        assertEquals(server + "/interfaces/UnsubscribeReminder.ashx?uuId=" + udid, EPGUtils.getUnsubscribeURL());
        assertEquals(root + "/eventlog/GetEvent.ashx?feature=vc&UDID=" + udid, EPGUtils.getUsageEventUrl());
        assertEquals(root + "/eventlog/LogEvent.ashx?feature=vc&event=firstuse&timestamp=2014-05-01&UDID=" + udid
                + "&JSID=js-0001", EPGUtils.logUsageEventUrl("firstuse", "2014-05-01", tv));
    }

    @Test
    public void actionPatternsMatchWholeLinksAndKeepTheirValues() {
        // matches() needs the whole link to fit the pattern, and each group stops at the next &
        // separator.
        Matcher linkOk = EPGUtils.LINK_OK.matcher("philips://epg/action=linkok&jointspaceid=js-0001&epgid=EPG-1");
        assertTrue(linkOk.matches());
        assertEquals("js-0001", linkOk.group(1));
        assertEquals("EPG-1", linkOk.group(2));
        Matcher context = EPGUtils.SET_CONTEXT_EPG.matcher("philips://epg/action=SetContext&Context=Search&Title=A+b");
        assertTrue(context.matches());
        assertEquals("Search", context.group(1));
        assertEquals("A+b", context.group(2));
        // The URL group takes everything after URL=, including the embedded ? and & parameters.
        Matcher push = EPGUtils.VIEW_ON_TV.matcher("philips://epg/action=ViewOnTV&URL=http://s/P.aspx?epgId=E&id=P1");
        assertTrue(push.matches());
        assertEquals("http://s/P.aspx?epgId=E&id=P1", push.group(1));
        assertTrue(EPGUtils.CHANGE_CHANNEL.matcher("philips://epg/action=change&channelid=S12&Favoriteid=AS1").matches());
        // A link with a different action must not match, so other actions are never handled as
        // channel changes.
        assertFalse(EPGUtils.CHANGE_CHANNEL.matcher("philips://epg/action=RecordNoW&Channelid=S12").matches());

        // getQueryMap keeps each key's case as written, so lookups must use channelid and
        // Favoriteid exactly.
        Map<String, String> query = EPGUtils.getQueryMap("philips://epg/action=change&channelid=C7&Favoriteid=AC1");
        assertEquals("C7", query.get("channelid"));
        assertEquals("AC1", query.get("Favoriteid"));
    }

    @Test
    public void theTvListGivesEachLinkedTvWithItsSourcesAndLastSource() throws Exception {
        // Only js-0001 and js-0002 get linked to this phone; js-0003 exists on the server but must
        // not come back, hence the size of 2.
        StandInEpgServer.Tv one = epg.addTv("js-0001", "EPG-1").setCanRecord(true);
        one.addChannel("c1", "C1", "One", "AC0", "AC1");
        one.addChannel("s1", "S1", "Sat One");
        epg.addTv("js-0002", "EPG-2");
        epg.addTv("js-0003", "EPG-3");
        epg.link(udid, "js-0001");
        epg.link(udid, "js-0002");

        HashMap<String, EpgDevice> tvs = EPGUtils.getLinkedDevices(EPGUtils.createLinkedDevicesUrl());
        assertEquals(2, tvs.size());
        EpgDevice first = tvs.get("js-0001");
        assertEquals("EPG-1", first.mEpgId);
        assertEquals("true", first.mCanRecord);
        assertEquals("AC0", first.mLastfavId);
        assertEquals("[AC0, AS0, AC1]", first.mFavList.toString());
        EpgDevice second = tvs.get("js-0002");
        // A TV without recording or channels comes back with "false" and an empty list, not null.
        assertEquals("false", second.mCanRecord);
        assertTrue(second.mFavList.isEmpty());
        assertEquals("AC0", EPGUtils.getLastFavId(EPGUtils.createSpecificDeviceLinkedUrl("EPG-1")));

        // What makes discovery report an update: a TV read again is equal until it changes.
        assertEquals(first, EPGUtils.getLinkedDevices(EPGUtils.createLinkedDevicesUrl()).get("js-0001"));
        // Changing one field on the server makes the next read unequal, so EpgDevice equality
        // covers the record flag.
        one.setCanRecord(false);
        assertNotEquals(first, EPGUtils.getLinkedDevices(EPGUtils.createLinkedDevicesUrl()).get("js-0001"));

        // No server: no TVs, and no last source.
        assertTrue(EPGUtils.getLinkedDevices("http://127.0.0.1:1/interfaces/GetTVList.ashx").isEmpty());
        // A failed connection gives an empty map and a null last source instead of an exception.
        assertNull(EPGUtils.getLastFavId("http://127.0.0.1:1/interfaces/GetTVList.ashx"));
    }

    @Test
    public void unlinkingRemovesThatTvsLinkOnly() throws Exception {
        epg.addTv("js-0001", "EPG-1");
        epg.addTv("js-0002", "EPG-2");
        epg.link(udid, "js-0001");
        epg.link(udid, "js-0002");
        // The server's links are checked right after this call returns, so the call must complete
        // the request before returning; only the EPG-1 link may go.
        EPGUtils.blockingSendUnlinkDevice(EPGUtils.createUnlinkDeviceUrl("EPG-1"));
        assertFalse(epg.isLinked(udid, "js-0001"));
        assertTrue(epg.isLinked(udid, "js-0002"));
    }
}
