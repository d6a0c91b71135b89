/*
 * Wrapper around android.util.Log in which every level method forwards only while DEBUG is true.
 * As written, all calls are silent.
 */
package pl.bramevex.myconf.common;

public class Log {
	
	/**
	 * A compile-time constant, so the guarded logging calls cost nothing while it is false.
	 */
	public final static boolean DEBUG = false;
	
	public static void d(String tag, String msg) {
				
		if(DEBUG) {
			android.util.Log.d(tag, msg);
		}
		
	}
	
	public static void e(String tag, String msg) {
		
		if(DEBUG) {	
			android.util.Log.e(tag, msg);		
		}
	}
	
	public static void i(String tag, String msg) {
		if (DEBUG) {
			android.util.Log.i(tag, msg);
		}
	}
	
	public static void w(String tag, String msg) {
		
		if(DEBUG) {
			android.util.Log.w(tag, msg);
		}
		
	}
	
	public static void v(String tag, String msg) {
		
		if(DEBUG) {
			android.util.Log.v(tag, msg);
		}
		
	}
	
}
