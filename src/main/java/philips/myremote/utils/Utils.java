/*
 * Static helpers that send a Wake-on-LAN magic packet to the Wi-Fi broadcast address, fetch text
 * or a bitmap from a URL, read the current Wi-Fi SSID, sign a timestamped string with HMAC-SHA1,
 * and classify model and software-version strings by pattern. The methods keep no mutable state;
 * the only shared value is the fixed HMAC key read by getHMACSHA1. wakeUp builds its payload with
 * getMacBytes and its destination with getBroadcastAddress. Failures are mostly logged and turned
 * into 0, null, empty or false results instead of being thrown.
 */
package philips.myremote.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.client.ClientProtocolException;

public class Utils {
	private static final String LOG = Utils.class.getSimpleName();	
	// HMAC-SHA1 key
	private static byte[] NONCE = "HMAC_KEY_PLACEHOLDER".getBytes();
	
    /**
     * Returns 0 when no MAC is given and 1 otherwise; any exception inside the try, including a
     * malformed MAC from getMacBytes, is only logged.
     */
    public static int wakeUp(String mac_add, Context mContext)
	{	
    	int status = 0;		
    	if(mac_add == null)
    	{   TLog.d(LOG," MAC : "+mac_add);  }
    	else
    	{
    		try {
   		     
   	            byte[] macBytes = getMacBytes(mac_add);
   	            // A magic packet is six 0xFF bytes followed by sixteen copies of the 6-byte MAC,
   	            // so the array is 6 + 16 * 6 = 102 bytes.
   	            byte[] bytes = new byte[6 + 16 * macBytes.length];
   	            for (int i = 0; i < 6; i++) {
   	                bytes[i] = (byte) 0xff;
   	            }
   	            // Starts right after the 0xFF header and steps one MAC length at a time, writing
   	            // copies at offsets 6, 12, … 96, which is exactly sixteen.
   	            for (int i = 6; i < bytes.length; i += macBytes.length) {
   	                System.arraycopy(macBytes, 0, bytes, i, macBytes.length);
   	            }
   	     
   	            InetAddress address = getBroadcastAddress(mContext);	            
   	            // Port 9 is the discard port conventionally used for Wake-on-LAN.
   	            DatagramPacket packet = new DatagramPacket(bytes, bytes.length, address, 9); // WOL port is 9
   	            DatagramSocket socket = new DatagramSocket();
   	            // The socket is closed in finally so that a failed send does not leave it open.
   	            try {
   	                socket.setBroadcast(true);
   	                socket.send(packet);
   	            } finally {
   	                socket.close();
   	            }
   	     
   	            TLog.d(LOG,"Wake-on-Wireless LAN packet sent.");
   	            
   	        } catch (Exception e) {
   	        	
   	        	TLog.w(LOG,"Exception while sending Wake-on-LAN packet");
   	        }
   	        // Status becomes 1 for any non-null MAC whether or not the send succeeded, so callers
   	        // learn only that an address was supplied.
   	        status =1;
    	}
        
        return status;
	}
	
	/**
	 * Derives the subnet broadcast address from the DHCP lease of the current Wi-Fi connection.
	 */
	private static InetAddress getBroadcastAddress(Context mContext) throws UnknownHostException {
        WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wm.getDhcpInfo();
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        // DhcpInfo packs the first octet into the lowest byte, so shifting by k * 8 and masking
        // yields the octets in dotted order.
        for (int k = 0; k < 4; k++)
        	quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        
        return InetAddress.getByAddress(quads);
    }
 
    /**
     * Accepts six hex pairs separated by ':' or '-', such as "00:1A:2B:3C:4D:5E" or
     * "00-1a-2b-3c-4d-5e"; anything else throws IllegalArgumentException.
     */
    private static byte[] getMacBytes(String macStr) throws IllegalArgumentException {
        byte[] bytes = new byte[6];
        String[] hex = macStr.split("(\\:|\\-)");
        TLog.v(LOG, "mac str after split: "+hex.toString()+" LENGTH: "+hex.length);
        
        if (hex.length != 6) {
        	TLog.v(LOG, "INVALID MAC ADDRESS length !=6");
            throw new IllegalArgumentException("Invalid MAC address.");
        }
        try {
            for (int i = 0; i < 6; i++) {
                // Each part is parsed as base 16, so "1A" becomes 26, then narrowed to a byte, so
                // "FF" is stored as -1.
                bytes[i] = (byte) Integer.parseInt(hex[i], 16);
            }
        } 
        catch (NumberFormatException e) {
        	TLog.w(LOG,"Number Format Exception while parsing MAC string");
            throw new IllegalArgumentException("Invalid hex digit in MAC address.");
        }
        return bytes;
    }
	
    /**
     * Returns null when the URL cannot be opened or read, or when the stream does not decode as an
     * image.
     */
    public static Bitmap getBitmap(URL url) 
    {
  	   Bitmap bmp = null;
  	   InputStream in = null;
  	   BufferedInputStream buf = null;
  	   
  	   try {
  	     URLConnection mContentURL = url.openConnection();  
  	     // Only the connect phase is limited, to one second; reading has no timeout set here.
  	     mContentURL.setConnectTimeout(1000);
  	     mContentURL.connect();
  	     in = mContentURL.getInputStream();
  	     buf = new BufferedInputStream(in);
  	     bmp = BitmapFactory.decodeStream(buf);
  	   } 
  	   catch (MalformedURLException e) 
  	   {
  	      TLog.w(LOG, "MalformedURLException:"+e.getMessage());
  	   } 
  	   catch (IOException e) 
  	   {
  	    TLog.w(LOG, "IOException:"+e.getMessage());
  	   }
  	   finally
  	   {
  		   // The buffered wrapper is closed before the raw stream, and each close has its own try
  		   // so that one failure does not skip the other.
  		   try 
  		   {
  			   if( buf != null)
  			   {
 					buf.close();
 				}
  		   } 
  		   catch (IOException e2) 
  		   {
  			   TLog.w(LOG, "IOException:"+e2.getMessage());
  		   }
  		   try 
  		   {
  			   if( in != null)
  			   {
  				   in.close();
  			   }
  		   } 
  		   catch (IOException e2) 
  		   {
  			   TLog.w(LOG, "IOException:"+e2.getMessage());
  		   }
  	   }  	   
  	   return bmp;
     }

    /**
     * Returns null if the Wi-Fi service or connection info cannot be read, because the exception
     * is caught and logged.
     */
    public static String getSSID(Context appContext)
    {
		String name1 = null;
		try
		{
			WifiManager wifiMan = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInf  = wifiMan.getConnectionInfo();
			name1 =  wifiInf.getSSID();
			TLog.i(LOG,"SSID= "+name1);
		}
		catch (Exception e)
		{
			TLog.w(LOG, "exeption while tryng to read ssid = "+e.getMessage());
		}
		
		return name1;
    }

	/**
	 * Returns the whole response body, or an empty string if connecting or reading fails.
	 */
	public static String getHTTP(URL url) 
	{
    	InputStreamReader streamReader=null;
    	BufferedReader bufferReader=null;
    	String finalResult= "";
		try
		{
	        URLConnection mContentURL = url.openConnection();     
	        // The connect timeout is half a second, shorter than the one used for bitmaps.
	        mContentURL.setConnectTimeout(500);
	        mContentURL.connect();
	        streamReader = new InputStreamReader(mContentURL.getInputStream());
	        bufferReader = new BufferedReader(streamReader);
	        StringBuffer stringBuffer = new StringBuffer();
	        String stringReadLine = null;
	        // readLine drops line terminators, so the lines are joined with nothing between them:
	        // a body of "a\nb" is returned as "ab".
	        while ((stringReadLine = bufferReader.readLine()) != null)
	        {
	            stringBuffer.append(stringReadLine);
	        } 
	        finalResult= stringBuffer.toString();
			}
		catch (ClientProtocolException e) 
		{
			TLog.e(LOG, "ClientProtocolException: "+e.getMessage());
			return finalResult;
		}
		catch (IOException e) 
		{
			TLog.w(LOG, "IOException:"+e.getMessage());
			return finalResult;
		}
		finally
		{
         try 
         {
           if(bufferReader != null)
           {
        	   bufferReader.close();
           }
         } 
         catch (IOException e) 
         {
				TLog.w(LOG, "IOException:"+e.getMessage());
         }
		try 
		{
			if(streamReader != null)
			{
		       streamReader.close();
			}
		} 
        catch (IOException e) 
        {
			TLog.w(LOG, "IOException:"+e.getMessage());
        }
		}
		return finalResult;       
    }
    
	/**
	 * The message is the timestamp followed by the base string; for example "1700" and "/x" are
	 * signed as "1700/x".
	 */
	public static String getHMACSHA1(String pTimeStamp, String baseString)
	{
		
		String newString = pTimeStamp + baseString;
		String encodedMsgDigest;
		Mac mac=null;
		
		try
		{
			mac = Mac.getInstance("HmacSHA1");
			// Keys the MAC with the class-wide NONCE bytes.
			SecretKeySpec key = new SecretKeySpec(NONCE, mac.getAlgorithm());
			mac.init(key);
		}
		catch(Exception e)
		{
			TLog.w(LOG,e.getMessage());
		}
		byte[] bytes=mac.doFinal(newString.getBytes());
        // A SHA-1 HMAC is 20 bytes, which becomes a 28-character Base64 string; NO_WRAP keeps it
        // free of line breaks.
        encodedMsgDigest = Base64.encodeToString(bytes, Base64.NO_WRAP);  
		return encodedMsgDigest;
	}
    
    /**
     * Uses the same model test as isContextSupportingModel, so the two always agree.
     */
    public static boolean isTadSupportingModel(String model) 
    {
    	return isR3ExtesionOrAbove(model);      
    }
    
    public static boolean isContextSupportingModel(String model) 
    {
    	return isR3ExtesionOrAbove(model);      
    }        
    
    /**
     * Matches a "2k" or "2K" prefix followed by "13h2", 14–19, 20–99 or a number of three or more
     * digits; "2K14" and "2k13H2" pass, "2k13" does not, and anything after the match is ignored.
     */
    private static boolean isR3ExtesionOrAbove(String model)
    {
    	if (null!=model && model.length()>0)
    	{
    		Pattern gen_pattern =null;
    		Matcher gen_matcher = null;
    		
    		//java regex to find ctn extended from R3
    		gen_pattern = Pattern.compile("^(2[kK](13[hH]2|1[4-9]|[2-9][0-9]|[1-9][0-9]{2,}))"); 
    		gen_matcher = gen_pattern.matcher(model.toString());
    		if(gen_matcher.find())
    		{
    			TLog.v(LOG, "TAD supporting Model "+model);
    			return true; //found
    		}
    	}
    	
    	TLog.v(LOG, "TAD not supported "+model);
		return false; // not found    	    			
    }
    /**
     * Lowercases the model, then requires "2k", a year of 13–19 or three or more digits, the
     * letter 'o' and at least one digit; for example "2K13O1" passes and "2k13h2" fails.
     */
    public static boolean isMTK(String model)
    {
    	if (null!=model && model.length()>0)
    	{
    		model=model.toLowerCase();
    		Pattern gen_pattern =null;
    		Matcher gen_matcher = null;
    		
    		//java regex to find MTK ctn from 2k13 on
    		gen_pattern = Pattern.compile("^2k((1[3-9]|[1-9][0-9]{2,})[o][0-9]{1,})"); 
    		gen_matcher = gen_pattern.matcher(model.toString());
    		if(gen_matcher.find())
    		{
    			TLog.v(LOG, "MTK "+model);
    			return true; //found
    		}
    	}
    	
    	TLog.v(LOG, "Not MTK "+model);
		return false; // not found    	    			
    }
    
    /**
     * Same test as isMTK but with the year starting at 14, so "2k13o1" fails here while "2k14o1"
     * passes.
     */
    public static boolean isMTK2K14OrAbove(String model)
    {
    	if (null!=model && model.length()>0)
    	{
    		model=model.toLowerCase();
    		Pattern gen_pattern =null;
    		Matcher gen_matcher = null;
    		
    		//java regex to find MTK ctn from 2k14 on
    		gen_pattern = Pattern.compile("^2k((1[4-9]|[1-9][0-9]{2,})[o][0-9]{1,})"); 
    		gen_matcher = gen_pattern.matcher(model.toString());
    		if(gen_matcher.find())
    		{
    			TLog.v(LOG, "MTK "+model);
    			return true; //found
    		}
    	}
    	
    	TLog.v(LOG, "Not MTK "+model);
		return false; // not found
    }
    
    /**
     * A null version or one without a colon counts as supported; otherwise only an exact,
     * case-sensitive "mt5880" before the first colon is rejected, so "mt5880:1.2" gives false and
     * "abc:1" gives true.
     */
    public static boolean isMTK2K14TadSupportedModel(String softwareversion){
    	boolean supported = false;
		if(null!=softwareversion && softwareversion.contains(":"))
		{
			String versionnumber[] = softwareversion.split(":");
			if(!versionnumber[0].equals("mt5880"))
				supported= true;
		}
    	else
    	{
    		return true;
    	}
	    	
    	
    	return supported;
    }
    
    /**
     * Supported means the number before the first remaining '.' is at least 173: "QF2EU-0.173.45"
     * becomes "173" and returns true, while "QF2EU-0.172.9" returns false.
     */
    public static boolean isJsonTextEntrySupported(String version){
    	boolean supported = false;
    	if(null!=version){
	    	try{
	    		version = version.replace("QF2EU-0.", "");
	    		
	    		// With no '.' left, indexOf returns -1 and substring throws, which is caught below
	    		// and leaves the result false; a non-numeric part does the same through the
	    		// NumberFormatException catch.
	    		version = version.substring(0, version.indexOf("."));
	    		int number = Integer.parseInt(version);   		
	    		if(number>=173)
	    			supported= true;
	    	}
	    	catch(NumberFormatException e){
	    		TLog.i(LOG, e.getMessage()+"version "+ version);
	    	}
	    	catch(StringIndexOutOfBoundsException e){
	    		TLog.i(LOG, e.getMessage()+"version "+ version);
	    	}
    	}
    	return supported;
    }
    
    /**
     * True only for a case-insensitive exact match of "2k13h2"; later models return false here,
     * unlike isR3ExtesionOrAbove.
     */
    public static boolean isR3Extesion(String model)
    {
    	if (null!=model && model.length()>0)
    	{
    		model=model.toLowerCase();
    		if(model.equals("2k13h2"))
			{
    			return true;
			}
    	}
    	return false;
    }
}
