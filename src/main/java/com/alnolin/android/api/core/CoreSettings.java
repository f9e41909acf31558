package com.alnolin.android.api.core;

/**
 * Process-wide settings; the static timeouts are read by every HTTP handler when it opens a
 * connection.
 */
public class CoreSettings {	
	private boolean _isEndpointReady;
	public static String LEGODOMAIN =  "https://www.alnolin.com/";
	/**
	 * Milliseconds, so 60000 is one minute.
	 */
	public static int TIME_OUT_CONNECTION = 60000;
	public static int TIME_OUT_SOCKET = 60000;
	public static String EXPERIENCE = "LEGO_ANDROID_API";
	
	private static CoreSettings _instance;
	
	/**
	 * Lazy creation without locking, so two threads calling this at once can each get a different
	 * instance.
	 */
	public static CoreSettings getInstance(){
		if(_instance == null){
			_instance = new CoreSettings();
		}
		return _instance;				
	}
	
	public void setEndpointIsReady(){_isEndpointReady = true;}	
	public boolean isEndpointReady(){return _isEndpointReady;}
	
}
