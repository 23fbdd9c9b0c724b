/*
 * Sends a hotel TV secret pin to a device as a UPnP SOAP request and reports the outcome
 * asynchronously. sendSecret starts an AsyncTask whose background step calls sendPin, and any
 * exception there becomes the failure message. onPostExecute then hands the resulting text to the
 * callback given at construction, on the thread AsyncTask uses for post-execution results. Only
 * two messages ever reach the callback: success or failure.
 */
package philips.myremote.services;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import philips.myremote.utils.TLog;

public class HotelTVService {
	private static final String LOG = HotelTVService.class.getSimpleName();

	public interface OnNetworkResult {
		void onNetWorkUpdate(String resultString);
	}

	private final OnNetworkResult mcallBack;

	// ========================================================================================================================
	public HotelTVService(OnNetworkResult callback) {
		
		mcallBack = callback;
	}
	
	// ========================================================================================================================
	public void sendSecret(final String selectedDevice, final String code) {
		sendSecret send = new sendSecret();
		send.execute(selectedDevice, code);
	}

	// ========================================================================================================================
	private class sendSecret extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String result;
			try {
				// params arrive in the order passed to execute, with the device host first and the
				// pin second.
				result = sendPin(params[0], params[1]);
			} catch (Exception e) {
				result = "Sending Pin Attempt failed";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			mcallBack.onNetWorkUpdate(result);
			super.onPostExecute(result);
		}
	}

	// ========================================================================================================================
	private String sendPin(final String selectedDevice, final String code) throws IOException {

		String resp = "";
		String uri = "/upnp/control/AVTransport1";

		// The port and control path are fixed, and selectedDevice is used directly as the host
		// name.
		URL url = new URL("http", selectedDevice, 49153, uri);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("HOST", selectedDevice.replace("http://", ""));
		connection.setRequestProperty("CONTENT-TYPE", "text/xml; charset=\"utf-8\"");
		connection.setRequestProperty("SOAPACTION", "\"urn:schemas-upnp-org:service:AVTransport:1#X_HotelTVSetSecret\"");
		connection.setRequestProperty("USER-AGENT", "Windows2000/0.0 UPnP/1.0 PhilipsIntelSDK/1.4 DLNADOC/1.50");

		final OutputStream outputStream = connection.getOutputStream();
		// The pin is escaped so it cannot alter the SOAP envelope
		final String safeCode = code == null ? null : TextUtils.htmlEncode(code);
		final String body = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"" +
				"s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" +
				"<u:X_HotelTVSetSecret xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">" +
				"<Secret>" + safeCode + "</Secret></u:X_HotelTVSetSecret></s:Body></s:Envelope>";

		outputStream.write(body.getBytes());

		// Reading the response code sends the request. On an error status of 400 or above,
		// getInputStream throws IOException, which doInBackground turns into the failure message.
		int HttpResult = connection.getResponseCode();
		final InputStream inputStream = connection.getInputStream();
		BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
		String inputLine;
		// The body is read only to be logged; the returned message depends solely on whether the
		// status was 200.
		while ((inputLine = in.readLine()) != null) {
			resp += inputLine;
		}
		TLog.d(LOG, "sendPin resp:" + resp);

		return ((HttpResult == HttpURLConnection.HTTP_OK) ? "Successfully sent Hotel TV Pin" : "Sending Pin Attempt failed");
	}

}
