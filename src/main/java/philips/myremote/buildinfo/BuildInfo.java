/*
 * Exposes two constant strings describing the build revision and build date.
 */
package philips.myremote.buildinfo;

public class BuildInfo {
	public static final String version="$Rev: 1369 $";
	public static final String date = "$Date: 2013-03-18 19:51:33 +0530 (Mon, 18 Mar 2013) $";
}
