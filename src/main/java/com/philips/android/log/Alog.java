/*
 * Static logging entry points that take a tag, a module and a message, and each returns at once
 * without output. A private helper can build a message that starts with a timestamp and the module
 * name in brackets.
 */
package com.philips.android.log;

import android.text.format.Time;

public class Alog {
	public static String APP_TAG=new String("ALOG_APP");
	public static void e(String tag,String module, String msg) {
		return;
	}
	public static void v(String tag,String module, String msg) {
		return;
	}
	public static void w(String tag,String module, String msg) {
		return;
	}
	public static void i(String tag,String module, String msg) {
		return;
	}
	public static void d(String tag,String module, String msg) {
		return;
	}
	
	//Current time in RFC 2445 format, with date and time separated by "T"
	private static String getTimeString(){
		Time t=new Time();
		t.set(System.currentTimeMillis());
		return new String("("+t.format2445()+") ");
	}
	
	private static String makeMessageString(String module, String msg){
		// Module Net and message up give "(<time>) [Net] up".
		return getTimeString()+"["+module+"] "+msg;
	}
}
