/*
 * Downloads one channel logo PNG from /1/channellistsEx/<fingerprint>/<id>/logo.png into a local
 * file and reports the outcome. getAsync stores the index, id, save path and item type in fields
 * and queues itself. run replaces the base JSON request: it streams the body straight to the file,
 * then calls one of the two callbacks with the stored index and type so the caller can match each
 * result to its request. sendResponse stays empty because this run never calls it.
 */
package philips.myremote.json;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import philips.myremote.services.MRADevice;
import philips.myremote.tad.ChannelItem.ItemType;
import philips.myremote.utils.TLog;

public class TVChannelLogo extends JsonBaseCodec {
	
	private static final String LOG=TVChannelLogo.class.getSimpleName();
	
	public interface TVChannelLogoCallback {
		public void onTVChannelLogoReceived(int index, String channelID,String path,ItemType type);
		public void onTVChannelLogoError(int index,ItemType type);
	}
	
	private final TVChannelLogoCallback m_cb;
	private ItemType m_channelType;
	private int m_index;
	private  String m_channelID;
	private  String m_savePath;

	public TVChannelLogo (MRADevice dev, TVChannelLogoCallback cb)	{
		
		super(dev);
		m_cb=cb;

		
	}
	public void getAsync(int index,String id,String path,ItemType type,String fingerPrint){

		// Both id and save path are required, because id goes into the URL and the path is where
		// the file is written.
		if (m_cb==null || path==null || id==null)	{
			TLog.w(LOG, "Callback provided is null");
			return;
		}

		m_channelID=id;
		m_savePath=path;
		m_index=index;
		
		m_request.m_type=RequestType.GET;
		m_URLPath= "/1/channellistsEx/"+ fingerPrint+"/"+ id+"/logo"+".png";
		m_request.m_bIsResponseRequired=true;			
		m_request.m_json=null;
		m_channelType=type;
		
		this.addToRequestQueue();


	}

	@Override
	public void run() {
		
		String ip = m_device.getIpAddress();
		if (ip != null) {

			m_request.m_URL = "http://" + ip + ":1925" + m_URLPath;
			int responseStatus = downloadTVChannelLogo();
			
			// A zero-byte body also counts as failure, because the download then returns 0, which
			// is not above zero.
			if (responseStatus <= 0) {
				m_cb.onTVChannelLogoError(m_index, m_channelType);
			} else {
				// The third argument is the local save path.
				m_cb.onTVChannelLogoReceived(m_index, m_channelID, m_savePath,m_channelType);
			}
		} else {
			// Without an IP address, neither callback is called.
			TLog.w(LOG, "IP address is null for device");
		}


	}

	protected void sendResponse() {

	}
	
	private int downloadTVChannelLogo()	{
		int downloadLength =-1;
		
		URL url;
		HttpURLConnection httpCon=null;
		InputStream input=null;
		OutputStream output=null;
		
		try {
			url = new URL(m_request.m_URL);
			httpCon=(HttpURLConnection) url.openConnection();
			httpCon.setConnectTimeout(5000);
			httpCon.connect();
			
			m_response.m_httpCode = httpCon.getResponseCode();
			// Only 2xx codes start the download; any other code leaves the length at -1, so run
			// reports an error.
			if (m_response.m_httpCode >= HttpURLConnection.HTTP_OK && m_response.m_httpCode < 300 ) {
				byte buff[] = new byte[4096];
				m_response.m_bIsSuccess = true;

				input= httpCon.getInputStream();
				output= new FileOutputStream(m_savePath);
				downloadLength = 0;
				
				while (true) {
					int count = input.read(buff);
					if (count == -1) {
						break;
					}
					downloadLength+=count;
					output.write(buff,0,count);
				}						
			}
		}catch (MalformedURLException e)	{
			TLog.w(LOG, "MalformedURLException" + e.getMessage());
		}catch (IOException e) {
			TLog.w(LOG, "IOException" + e.getMessage());
			// An I/O failure during the copy resets the count to -1 even if some bytes were
			// written, so a partial file is reported as an error.
			downloadLength = -1;
		}finally{
			if(input!=null){
				try {
					input.close();
				} catch (IOException e) {
					TLog.w(LOG, "IOException" + e.getMessage());
				}
			}
			if(output!=null){
				try {
					output.close();
				} catch (IOException e) {
					TLog.w(LOG, "IOException" + e.getMessage());
				}
			}	
			if(httpCon !=null)	{
				httpCon.disconnect();
			}
		}
		return downloadLength;
	}
}
