/*
 * Downloads now/next program data for a range of channels from the selected device's EPG service
 * and hands the parsed result to a callback. run builds the request URL from the channel list and
 * EPG id. fetchDataFromNetTV then performs a blocking HTTP GET and returns the body as a UTF-8
 * string, and ParseDataFromNetTV turns each Channel element into a NowNextInfo. The start/stop
 * indices given to the constructor are only passed back in the completion callback, so the
 * receiver can tell which range a result belongs to. Both callbacks run on whatever thread
 * executes run.
 */
package philips.myremote.tad;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import philips.myremote.epg.EPGUtils;
import philips.myremote.services.EPGService;
import philips.myremote.services.MRADevice;
import philips.myremote.services.ServiceCapability;
import philips.myremote.utils.TLog;

public class NowNextDownloader implements Runnable
{
    /**
     * run calls the completed method when parsing yields at least one channel with a program. It
     * calls the failed method otherwise: on network errors, non-2xx responses, parse errors or a
     * response with no programs.
     */
    public interface NowNextDownloaderCallback
    {
        void onNowNextDownloadCompleted(NowNextDownloader downloader,ChannelItem.ItemType itemType, int start,int end, ArrayList<NowNextInfo> chItem);
        void onNowNextDownloadFailedOrCancelled(NowNextDownloader downloader);
    }
    /**
     * Passed to the URL builder as the program count per channel; the parser likewise keeps only
     * the first two Program entries of a channel.
     */
    private static final int MAX_NUMBER_OF_PROGRAMS = 2; //the program + next program

    private static final String LOG  = NowNextDownloader.class.getSimpleName();

    private final String  m_chList;
    private final ChannelItem.ItemType m_itemType;
    private final int m_startIdx;
    private final int m_stopIdx;


    private final MRADevice m_selectedDevice;
    private final NowNextDownloaderCallback m_callback;

    /**
     * Tag name of the per-channel elements; getElementsByTagName matches it at any depth in the
     * response.
     */
    private final String LINKED_NOWNEXT_CHANNEL_ID_XML_LINK = "Channel";

    public NowNextDownloader(ChannelItem.ItemType cItemType,int start, int stop,int maxProg, String ccidList,MRADevice selectedDevice, NowNextDownloaderCallback callback){
        super();

        m_chList = ccidList;
        m_itemType = cItemType;
        m_startIdx = start;
        m_stopIdx = stop;

        m_selectedDevice = selectedDevice;
        m_callback = callback;
    }

    @Override
    public void run() {

        // Requires the device to expose an EPG_CONTROLLER service that is an EPGService; this runs
        // outside any try block, so an exception here leaves run before either callback is called.
        String nownexturl = EPGUtils.createLinkedNownextUrl(m_chList,
                ((EPGService) m_selectedDevice.getService(ServiceCapability.EPG_CONTROLLER)).getEpgId(),
                MAX_NUMBER_OF_PROGRAMS);

        String ret = fetchDataFromNetTV(nownexturl);

        // A null body from any download failure skips parsing, so download and parse failures end
        // in the same callback.
        ArrayList<NowNextInfo> item = ret != null ? ParseDataFromNetTV(ret) : null;

        if (item != null)
            m_callback.onNowNextDownloadCompleted(this,getItemType(),getStartIdx(),getStopIdx(),item);
        else
            m_callback.onNowNextDownloadFailedOrCancelled(this);

    }




    /**
     * Returns the whole response body as a string for a 2xx status, or null for any other status,
     * a malformed URL or an I/O error; errors are only logged.
     */
    private String fetchDataFromNetTV(String adr)
    {
        URL url  ;
        String ret = null;
        HttpURLConnection httpConn = null ;
        TLog.i(LOG, "Downloading url:-"+adr);

        try {
            url = new URL(adr);
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setRequestMethod("GET");
            TLog.i(LOG, "Connect Before :"+System.currentTimeMillis());
            httpConn.connect();
            TLog.i(LOG, "Connect After and Before:"+System.currentTimeMillis());


            // check for valid http response
            if ((httpConn.getResponseCode() >= 200) && (httpConn.getResponseCode() < 300)) {
                InputStream is = httpConn.getInputStream();

                // read the data completely from input stream in chunks of
                // up to 1024 bytes and then convert it to a string
                byte[] buf = new byte[10240] ;
                // i counts bytes stored so far; buf grows so that at least 1024 free bytes follow
                // i before every read.
                int r ;
                int i = 0 ;
                while(true)
                {
                    // make room for the next chunk
                    if (buf.length - i < 1024)
                        buf = Arrays.copyOf(buf, buf.length * 2);
                    // read may return fewer than 1024 bytes, so the loop only stops at end of
                    // stream (-1). Example: with the initial 10240-byte buffer and full 1024-byte
                    // reads, ten reads bring i to 10240; the next check sees 0 free bytes and
                    // doubles the buffer to 20480.
                    if ((r = is.read(buf, i, 1024)) == -1) {
                        // make a string from the byte array
                        ret = new String(buf, 0, i, "UTF-8");
                        break;
                    }
                    i += r;
                }

                TLog.i(LOG,"Download After :"+System.currentTimeMillis());

            } else {
                TLog.i(LOG,"HTTP Error:"+httpConn.getResponseCode());
            }
        } catch (MalformedURLException e) {
            TLog.i(LOG,"something wrong with the url :"+adr+"malformed :"+e.getMessage());
        } catch (IOException e) {
            TLog.i(LOG,"something wrong with connecting the url :"+adr+"IO-execp :"+e.getMessage());
        } finally {
            // close connection
        if (httpConn != null) {
                // Runs on every path, including after an exception, once a connection object has
                // been opened.
                httpConn.disconnect();

        }

    }


        return ret ;
    }





    /**
     * Returns one NowNextInfo per Channel element that has at least one parsed Program, or null
     * when none qualify or when a parse step throws. A null result makes run report failure, so a
     * well-formed response without programs counts as failed.
     */
    private ArrayList<NowNextInfo> ParseDataFromNetTV(String buf)
    {

        ArrayList<NowNextInfo> nowNextList = null ;

        // 'DocumentBuilderFactory' allows getting an instance
        // of a parser that can parse/create any xml document.
        // The navigation and creating the objects is using this
        // central created document and its nodes.
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

        // do not resolve external entities of the downloaded document
        try {
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }

        try {
            TLog.v(LOG,"Here is what we give the parser: \n" + buf );
            // The downloaded string is re-encoded as UTF-8 bytes for the parser, the same charset
            // used when the body was decoded.
            ByteArrayInputStream eis = new ByteArrayInputStream(buf.getBytes("UTF8"));

            // create the document builder instance
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

            // build the document using the input stream
            TLog.i(LOG,"Parse Before :"+System.currentTimeMillis());
            Document doc = dBuilder.parse(eis);
            TLog.i(LOG,"Parse After :"+System.currentTimeMillis());

            /* expected structure:
                <Channel ccid="...">
                    <IconURL>...</IconURL>
                    <Name>...</Name>
                    <Program>
                        <Title>...</Title>
                        <StartTime>...</StartTime>
                        <EndTime>...</EndTime>
                        <IsMovie>...</IsMovie>
                    </Program>
                    ...
                </Channel>
            */

            // get the elements of this document with the same tag name
            NodeList nList = doc.getElementsByTagName(LINKED_NOWNEXT_CHANNEL_ID_XML_LINK);

            // iterate over all channel
            for (int temp = 0; temp < nList.getLength(); temp++) {

                // get a single node of our node list instance
                Node nowNextNode = nList.item(temp);

                /**< - just for reference
                 <Channel ccid="ART070">...
                 */

                NowNextInfo nowInfo = new NowNextInfo();
                // if this node represents an element...
                if (nowNextNode.getNodeType() == Node.ELEMENT_NODE) {
                    // cast it as element to get easier access to tags
                    Element nowNextElememt = (Element) nowNextNode;
                    // get the contents of sub-tags
                    nowInfo.m_channelId =  nowNextElememt.getAttribute("ccid");
                    // Each entry carries this downloader's item type, so a receiver can tell which
                    // channel list it came from.
                    nowInfo.m_channelListType = getItemType();
                    String Name = null, iconURL = null;

                    // IconURL and Name are optional because item(0) returns null when the tag is
                    // absent; both values are only logged, not stored in the info.
                    Node iconurl = nowNextElememt.getElementsByTagName("IconURL").item(0);
                    if (iconurl != null)
                        iconURL = iconurl.getTextContent();
                    Node name = nowNextElememt.getElementsByTagName("Name").item(0);
                    if(name != null)
                        Name =  name.getTextContent();

                    TLog.d(LOG,"ccid :"+ nowInfo.m_channelId+" Name :"+Name+" IconURL :"+iconURL);
                    // Matches Program elements anywhere inside this Channel, in document order;
                    // that order decides which program counts as now and which as next.
                    NodeList program = nowNextElememt.getElementsByTagName("Program");

                    if (program != null && program.getLength() > 0){

                        for (int i = 0; i < program.getLength(); i++) {
                            Node nNode = program.item(i);
                                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                    Element eElement = (Element) nNode;
                                    // Each Program must contain Title, StartTime, EndTime and
                                    // IsMovie. If one is missing, item(0) is null and the
                                    // NullPointerException caught below makes the whole parse
                                    // return null.
                                    String Title = eElement.getElementsByTagName("Title").item(0).getTextContent();
                                    Date Start =  EPGUtils.GetDateFromNowNexeDateString(eElement.getElementsByTagName("StartTime").item(0).getTextContent());
                                    Date End = EPGUtils.GetDateFromNowNexeDateString(eElement.getElementsByTagName("EndTime").item(0).getTextContent());
                                    String Mov =  eElement.getElementsByTagName("IsMovie").item(0).getTextContent();
                                    TLog.i(LOG,"Title:"+Title+" StartTime:"+Start.toString()+" EndTime:"+End.toString()+" IsMovie:"+Mov);
                                    // Position in the list picks the slot: index 0 fills the now
                                    // fields, index 1 the next fields. Any further programs are
                                    // still parsed, so a broken one still aborts the parse, but
                                    // their values are dropped.
                                    switch (i)
                                    {
                                        case 0:
                                            nowInfo.m_nowStartTime = Start;
                                            nowInfo.m_nowEndTime = End;
                                            nowInfo.m_nowProgramTitle = Title;
                                            nowInfo.m_nowIsMovie = Mov;
                                            break;
                                        case 1:
                                            nowInfo.m_nextStartTime = Start;
                                            nowInfo.m_nextEndTime = End;
                                            nowInfo.m_nextprogramTitle = Title;
                                            nowInfo.m_nextIsMovie = Mov;
                                            break;
                                        default:
                                            break;

                                    }

                                }

                        }
                    }


                }
                // A Channel without Program elements yields an info with no start times and is
                // skipped. The list is created only for the first kept channel, so it stays null
                // when nothing is kept.
                if (nowInfo.m_nowStartTime != null || nowInfo.m_nextStartTime!=null) {
                    if (nowNextList == null) {
                        nowNextList = new ArrayList<NowNextInfo>();
                    }

                    nowNextList.add(nowInfo);

                }

            }

        } catch (UnsupportedEncodingException e) {
            TLog.i(LOG,"UnsupportedEncodingException :"+e.getMessage());
        } catch (SAXException e) {
            TLog.i(LOG,"SAXException :"+e.getMessage());
        } catch (IOException e) {
            TLog.i(LOG,"IOException :"+e.getMessage());
        } catch (ParserConfigurationException e) {
            TLog.i(LOG,"ParserConfigurationException :"+e.getMessage());
        } catch (NullPointerException e) {
            TLog.i(LOG,"NullPointerException :"+e.getMessage());
            // Channels collected before the failing one are dropped as well.
            nowNextList = null;
        }

        return nowNextList ;
    }


    /**
     * These getters return the constructor values unchanged; run passes them to
     * onNowNextDownloadCompleted.
     */
    public int getStartIdx() {
        return m_startIdx;
    }

    public int getStopIdx() {
        return m_stopIdx;
    }

    public ChannelItem.ItemType getItemType() {
        return m_itemType;
    }

}
