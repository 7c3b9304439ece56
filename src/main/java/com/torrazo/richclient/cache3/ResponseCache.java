package com.torrazo.richclient.cache3;

import android.util.Xml;

import com.prirara.java.elemnts.Ref;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.http.HttpCallback;
import com.torrazo.http.HttpClientBase;
import com.torrazo.http.HttpConfig;
import com.torrazo.http.HttpLibraryFactory;
import com.torrazo.http.UrlCodec;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.cache.CacheFiles;
import com.torrazo.richclient.cache.CacheRepository;
import com.torrazo.richclient.cache.EncryptedCache;
import com.torrazo.richclient.cache.EncryptionSource;
import com.torrazo.richclient.monitor.Base64Codec;
import com.torrazo.util.GeneralUtils;
import com.torrazo.util.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Locale;

/**
 * Singleton class responsible for retrieving data by its url IF it has been
 * previously fetched and stored in cache, ELSE fetch from server.
 */
 public class ResponseCache {

	private static ResponseCache instance;  // The One
	private CacheStore responseCache;
	/**
	 * Public and mutable, so any caller can change it for every user.
	 */
	public static int defaultBufferSize = 2000;

	public class CacheFlags {
		public boolean isUseCache() {
			return useCache;
		}

		public void setUseCache(boolean useCache) {
			this.useCache = useCache;
		}

		public boolean isUpdateCache() {
			return updateCache;
		}

		public void setUpdateCache(boolean updateCache) {
			this.updateCache = updateCache;
		}

		private boolean useCache;
		private boolean updateCache;

		public boolean isCacheHit() {
			return cacheHit;
		}

		public void setCacheHit(boolean cacheHit) {
			this.cacheHit = cacheHit;
		}

		public boolean isCacheStale() {
			return cacheStale;
		}

		public void setCacheStale(boolean cacheStale) {
			this.cacheStale = cacheStale;
		}

		private boolean cacheHit;
		private boolean cacheStale;
	}

	private static ServerConfig settings;
	private HttpClientBase dataStore;
	private String serverUrl;
	private String storeDir;
	private int timeout = 5000;

	 /**
	  * Private so instances are made only through getInstance.
	  */
	 private ResponseCache() {
		super();
		initialize();

		dataStore = HttpLibraryFactory.createLibrary();
		// With initialize empty, storeDir is still null here, so loadStore is skipped.
		if (!TextUtils.isEmpty(storeDir))
			loadStore(storeDir);
		installTimeoutProvider();
	}

	public int getTimeout() {
		return this.timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public final String getServerUrl() {
		return serverUrl;
	}

	public ServerConfig getSettings() {
		if ( settings==null ) 
		    settings = new ServerConfig();	
		return settings;
	}

	public static void resetSettings() {
		if ( settings !=null) {
		    settings = null;		 
		}
	}

	public CacheStore getResponseCache() {
		if (responseCache == null) {
			responseCache = new CacheStore();
		}
		return responseCache;
	}

	private void initialize() {

	}

	/**
	 * Makes the HTTP layer read its timeout from this instance.
	 */
	private void installTimeoutProvider() {
		// Replaces any timeout provider already set; setTimeout changes take effect on the next
		// request.
		HttpConfig.timeoutProvider = new HttpConfig.TimeoutProvider() {
			@Override
			public int getTimeout() {
				return ResponseCache.this.getTimeout();
	}
		};
	}

	public String getCacheDirectory() {
		 return HttpClientBase.getCacheDirectory();
	}

	public void putEntry( HttpCallback entry){
	  dataStore.setCallback( entry);	  
	}

	/**
	 * Sets the handler that communication errors go to; the same one getEntry returns.
	 */
	public void setErrorHandler(HttpCallback handler) {
		putEntry(handler);
	}
	
	public HttpCallback getEntry(){
	  return dataStore.getCallback();	  
	}	

	/**
	 * @param dir
	 */
	private final  void loadStore(String dir) {
		GeneralUtils.assertTrue(dir != null);
		this.dataStore.setStoreDir(dir);		
	}

	public static void resetInstance() {
		if (instance != null) {
			instance = null;
		}
	}

	/**
	 * Checked once outside the lock for speed and once inside so two threads cannot both create an
	 * instance.
	 */
	public static ResponseCache getInstance() {
		if (instance == null) // If there's no instance available create a new
													// one
		{
			synchronized (ResponseCache.class) { // lock to prevent creation of
														// another instance
														//.. by another thread.
				if (instance == null) {
					instance = new ResponseCache();
				}
			}
		}
		return instance;
	}

	/**
	 * Returns the response for the url, from the cache if possible, otherwise from the server.
	 * 
	 * @param url
	 * @param data
	 * @param contentType
	 * @param zipped
	 * @param alwaysServe
	 * @param cacheFlags
	 * @param result set to true if the response is an error response
	 */

	public final byte[] fetchResponse(String url, Object data, String contentType, boolean zipped, boolean alwaysServe, 
			CacheFlags cacheFlags, Ref<Boolean> result) {

 		String requestPath = url;		
		byte[] encContent = null;
		byte[] bytes = null;
		String cacheKey = null;
		int lineIdx = -1;
		String cacheUrl = null;

		try {
			Logger.getInstance().log("*************************************************************************************************", new Object[0]);

			// prepare error return value
			cacheFlags.setCacheStale(false);
			result.value = false;

			long ts = GeneralUtils.getElapsedTime();	    

			if ( data == null ) {
				// Try to identify the file name
				lineIdx = url.indexOf("CACHE=");
				if (lineIdx != -1) {
					// The decoded url is kept because it is rebuilt below into the url sent to the
					// server.
					cacheUrl = UrlCodec.decode(url, Xml.Encoding.UTF_8);
					requestPath = CacheFiles.getCacheKeyPath(cacheUrl);	  

					// Identify the cache key
					Ref<String> cacheUrlR = new Ref("");
					Ref<String> cacheKeyR = new Ref(null);
					Ref<Boolean> zippedR = new Ref(zipped);

					CacheFiles.parseCacheUrl(cacheUrl, cacheUrlR, cacheKeyR,  zippedR);

					zipped = zippedR.value;
					cacheKey = cacheKeyR.value;

					try {
						byte[] plainBytes = cacheUrlR.value.getBytes("UTF-8"); 
						EncryptionSource crypt = EncryptedCache.getInstance();
						// When encryption is on, the cache part is encrypted and Base64 encoded
						// before being URL-encoded.
						byte[] encBytes = crypt.isUnencrypted() ? plainBytes : Base64Codec.encodeBytes(crypt.encrypt(cacheUrlR.value.getBytes("UTF-8")));
						String urlTail = UrlCodec.toEncodedString(encBytes);

						// append tail to form url request for server 
						cacheUrl = cacheUrl.substring(0, lineIdx) + "RICHCLIENT=Y&CACHE=" + urlTail;						
					} 
					catch (UnsupportedEncodingException ex) {
						ex.printStackTrace();
						throw ex;
					}				
				} else if (url.indexOf('?') == -1) {
					// store/retrieve the cache key	for no URL parameters
					cacheKey = dataStore.getText(url);	            						
				}
			}

			Logger.getInstance().log(requestPath, new Object[0]);

			// No key and no CACHE= part means the request bypasses the cache.
			if ((cacheKey == null || cacheKey.equals("")) && lineIdx == -1 ) {
				logAccess("", data);
				bytes = dataStore.fetchBytes(requestPath, data, contentType, alwaysServe);
				// Asserts that the server returned a body; extractErrorPayload would fail on null.
				GeneralUtils.assertTrue(bytes != null);
				encContent = bytes;
				bytes = extractErrorPayload(encContent);
			}
			else { // has a valid cacheKey
				CacheRepository store = EncryptedCache.getInstance();
			 
				// With useCache off nothing is read; only whether an entry exists is checked.
				if (!cacheFlags.isUseCache()) {
					// only check for cache Hit
					GeneralUtils.assertTrue(requestPath.indexOf('|') == -1); // no parameters expected in the url
					// cacheStale is set true when the entry is there, and the block below uses it
					// as "found in cache".
					cacheFlags.setCacheStale((!cacheFlags.isCacheHit() && cacheKey != null)
												? store.hasEntry(requestPath, cacheKey) 										
													: store.fileExists(requestPath));
				} else {
					bytes = (cacheKey == null) ? store.readBytes(requestPath) : store.readEntry(requestPath, cacheKey);
					cacheFlags.setCacheStale(bytes != null);
				}
				if (cacheFlags.isCacheStale()) {
					Logger.getInstance().log("Found in cache.", new Object[0]);
					encContent = bytes;
					bytes = null;
			  	} else {
					String note = String.format( "Not in cache%s!", cacheFlags.isCacheHit() ? "" : " or outdated" );
					logAccess(note, data);
					encContent = dataStore.fetchBytes(cacheUrl != null ? cacheUrl : requestPath, data, contentType, alwaysServe);
					if (encContent == null) {
						bytes = null;
					} else {
						try {
							bytes = extractErrorPayload(encContent); // identify error response
							// Only a response that is not an error, with updateCache set, is
							// written to the store.
							if ((bytes == null) && cacheFlags.isUpdateCache()) {
								store.writeEntry(requestPath, encContent, cacheKey);
							}
						} catch (RuntimeException ex) {
							// If the error check fails, the raw server bytes are returned
							// unchanged.
							return encContent;
						}
					}
				}		
			}		

			// A non-null value here is an error payload, reported through result.
			if (bytes != null) {
				result.value = true;
			} else if (zipped && encContent != null) {
				try {
					// Zipped content is passed through decrypt; if that fails, the raw bytes are
					// returned.
					bytes = EncryptedCache.getInstance().decrypt(encContent);
				} catch (RuntimeException ex) {
					return encContent;
				}
			} else {
				bytes = encContent;
			}

			int elapsed = (int) (GeneralUtils.getElapsedTime() - ts);
			//debug statistics recording
			CacheStore stats = getInstance().getResponseCache();		
	        // Statistics and the context flush happen only when the response did not come from the
	        // cache.
	        if ( !cacheFlags.isCacheStale() )
	  	       stats.recordStats(elapsed, (data !=null)?HttpClientBase.getUploadSize(data):0, (bytes!=null)?bytes.length:0 );

   			if (!cacheFlags.isCacheStale()) {
              ClientContext.getCurrent().flush();
   			} 
			return bytes;
		} catch (RuntimeException ex) {
			return bytes;
		} catch (UnsupportedEncodingException ex) {
			throw sneakyThrow(ex);
		}
	}

	/**
	 * Extracts error response string from the cached file if it does contain it.
	 * @param encContent Cached file content.
	 * @return cached file content without the error response string, or null if it is not an error response
	 * @throws UnsupportedEncodingException
	 */
	private byte[] extractErrorPayload(byte [] encContent) throws UnsupportedEncodingException {

		byte[] bytes;
		
		// Example: a body "<RIA_ERROR_RESPONSE>msg" gives back the bytes of "msg".
		if ( (encContent.length >= "<RIA_ERROR_RESPONSE>".length()) &&
		     (new String( encContent, 0, "<RIA_ERROR_RESPONSE>".length(),  Xml.Encoding.UTF_8.toString()).startsWith("<RIA_ERROR_RESPONSE>"))
		   )// Handle error response from server
		{
			bytes =  Arrays.copyOfRange(encContent,  "<RIA_ERROR_RESPONSE>".length(), encContent.length);
		} else bytes = null;
		return bytes;
	}

	private static void logAccess(String reason, Object data) {
	  if (Logger.getInstance().isDebugEnabled()) {
		// An empty reason gets no suffix; a reason is logged only when it is set or when data is
		// uploaded.
		if (!TextUtils.isEmpty(reason))
			reason += "; accessing server ...";

		if (data == null) {
			if (!TextUtils.isEmpty(reason))
				Logger.getInstance().log(reason, new Object[0]);
		} else {
			if (!TextUtils.isEmpty(reason))
				reason += " ";

			reason += "uploading " + HttpClientBase.getUploadSize(data) + " bytes";
			Logger.getInstance().log(reason, new Object[0]);
			}
	  }
	}

	public static boolean isCacheRequest( String requestPath) {
	   String prefix = "/" + ClientContext.getCurrent().getContextPath() + "?CTX=";
       // The prefix is "/" plus the context path plus "?CTX=", compared without regard to case.
       return requestPath.toLowerCase(Locale.getDefault()).startsWith(prefix.toLowerCase(Locale.getDefault()));
	}			
	

	/**
	 * @param prop
	 * @param val
	 */
	public void setProperty(String prop, String val){
		this.dataStore.setProperty(prop, val);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
