package com.alnolin.android.api.core;

import android.content.Context;
import android.net.http.HttpResponseCache;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Installs the shared HTTP response cache under the app cache directory, sized at
 * HTTP_CACHE_SPACE_USAGE_IN_MB megabytes.
 */
public class CacheUtil {
	
	// Private constant variables 
	private final static long HTTP_CACHE_SPACE_USAGE_IN_MB = 10;	

	public void setupCache(Context ctx) 
	   {
		   try {
		         File httpCacheDir = new File(ctx.getCacheDir(), "http");
		         // 10 MB gives 10 * 1024 * 1024 = 10485760 bytes, the byte limit HttpResponseCache
		         // expects.
		         long httpCacheSize = HTTP_CACHE_SPACE_USAGE_IN_MB * 1024 * 1024; // requested MB
		         // Free space is measured in MB, so compare against the MB limit
		         if(getInternalFreeSpace() >= HTTP_CACHE_SPACE_USAGE_IN_MB)
		         HttpResponseCache.install(httpCacheDir, httpCacheSize);
		         else
		         Log.d("LegoHTTPPostHandler", "Not enough internal memory to honor Time-To-Live (max age)"); 
		     } catch (IOException e) {
		    	 // Setup failure is only logged, so requests still run, just without a response
		    	 // cache.
		    	 Log.d("LegoHTTPGetHandler", "HTTP response cache setup failed:"+ e);
		     }    
	   }

	    //Calculate free internal storage memory in MB
	    private static long getInternalFreeSpace(){
	        StatFs fs=new StatFs(Environment.getDataDirectory().getAbsolutePath());
	        // Casting to long before multiplying keeps available blocks times block size from
	        // overflowing int; dividing by 1048576 turns bytes into whole MB, rounding down.
	        return  ((long)fs.getAvailableBlocks() * fs.getBlockSize())/1048576;

	    }
}
