package philips.myremote;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import philips.myremote.utils.TLog;

public class Ping {
	private static final String LOG = Ping.class.getSimpleName();
	public final static int DEFAULT_TIMEOUT = 1000;

	
	/**
	 * Ping an host (0.0.0.0). <br>
	 * Try a unique time, with a {@link #DEFAULT_TIMEOUT} timeout.
	 * 
	 * @param iIP
	 *            the IP to ping
	 * @return true if the IP is reachable
	 * 
	 * @see #ping(String, int, int)
	 */
	public static Boolean ping(String iIP) {
		return ping(iIP, 1, DEFAULT_TIMEOUT);
	}


	/**Try {@code iCounter} times to ping an host (0.0.0.0), with a {@code iTimeout} timeout. <br>
	 * The method return true if at least one ping are succeed. 
	 * 
	 * @param iIP The IP to ping
	 * @param iCounter The number of times it should try to ping the host
	 * @param iTimeout The timeout of the ping
	 * @return True if the host have been ping (at least one time)
	 * 
	 * @see #ping(String) 
	 */
	public static Boolean ping(String iIP, int iCounter, int iTimeout) {
		// A value of 0 or less for iCounter returns false without trying. The name is resolved
		// again on every try. An unresolvable host or an IOException ends at once with false; only
		// a timeout moves on to the next try. The worst case is iCounter * iTimeout, for example 3
		// * 1000 = 3000 ms.
		InetAddress address;
		while (iCounter > 0) {
			try {
				address = InetAddress.getByName(iIP);
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
				return false;
			}
			try	{
				if (address.isReachable(iTimeout))
					return true;
			} catch (IOException e) {
				TLog.w(LOG, "IOException:" + e.getMessage());
				return false;
			}
			iCounter--;
		}
		return false;
	}
}
