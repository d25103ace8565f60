package com.drarivia.gpsxs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Implements a thread which logs in and sends location reports to the server
 * with HTTP GET requests.
 * State variables tell how the connection has been progressing.
 */
public final class LocationUploader implements Runnable {

  private String sessionKey  = null;
  private String loginName   = null;
  private String password    = null;
  String latitude            = null;
  String longitude           = null;
  String timeString          = null;  
  long refreshIntervalMillis = 0;
  private boolean stopped          = false;
  private long lastRequestTimeMillis;
  public long lastActiveTimeMillis;
  boolean sendNow = false;
  String serverUrl = "http://tracker.example/srv/";
  private String getKeyPath  = "s-getkey.php?loginname=";
  private String loginPath   = "s-login.php?loginname=";
  private String logoutPath  = "s-logout.php";
  private String versionPath = "t-version.php";
  private String locationPath = "p-new-loc.php";
  int state = 0;
  String remoteVersion = null;
  private boolean credentialsChanged = false;
  private InputStream responseStream = null;  

  /**
   * A constructor which sets the current time as the last time
   * this object was active.
   */
  public LocationUploader() {
    lastActiveTimeMillis = System.currentTimeMillis();
  }

  /**
   * Main run loop of the thread.
   */
  public final void run() {
	  // Each pass sends at most one request, then sleeps about one second before checking again.
	  while (!stopped) {
		  
		  lastActiveTimeMillis = System.currentTimeMillis();
		  // Nothing is sent until both credentials are set; state returns to 0 meanwhile.
		  if(loginName == null || password == null) {
			  state = 0;
			  continue;
		  }

		  try {
			  // An interval of 0 turns off periodic sends, so only sendNow triggers one. With
			  // 60000 and a last request at t, the next one goes out at the first check after t +
			  // 60000.
			  if ((sendNow ||
					  refreshIntervalMillis != 0 && 
					  System.currentTimeMillis() > lastRequestTimeMillis + refreshIntervalMillis)) {
				  sendNow = false;
				  try  {
					  synchronize();
				  } catch (Exception e) {
					  e.printStackTrace();
					  state = 5;
				  }
				  // Taken after the attempt whether or not it failed, so a failed request waits a
				  // full interval before the next periodic try.
				  lastRequestTimeMillis = System.currentTimeMillis();
			  } 
			  Thread.sleep(1000); //saves cpu
		  } catch (Throwable th) {
			  state = 5;
		  }
	  }
	  // Runs once, after stop() ends the loop.
	  logout();
  } 

  /**
   * Shut down the session against the server.
   */
  private void logout() {
	  try {
		  // Cleared first so that a later credential change triggers another logout.
		  credentialsChanged = false;
		  // No logout request is sent after a failed login (3) or an error (5).
		  if (state != 3 && state != 5) {
			  httpGet(serverUrl + logoutPath + "?key=" + sessionKey);
		  }
	  } catch (Throwable th) {
		  th.printStackTrace();
	  } 
	  sessionKey = null;
  }

  /**
   * Logs in when there is no session key, then sends the pending fix if there is one. Synchronized
   * so that two calls cannot interleave their requests.
   */
  private synchronized void synchronize() throws IOException {
	  GPSXS.log("HttpSender.doHttpRequest()");

	  if (credentialsChanged) {
		  logout();
	  }

	  // Login order matters: the temporary key must be fetched before the password hash can be
	  // built, and the session key only comes back from the login request.
	  if (sessionKey == null) {
			state = 2;

			// Fetch version info:
			String text = httpGet(serverUrl + versionPath);
			String version = null;
			String startTag = "drariviaGPSXS_J2ME";
			String section = null;
			if (text != null) {
			    int idx1 = text.indexOf(startTag);
			    if (idx1 > -1 && idx1 < text.length() - 1)
			      {
				// The version section is the text between the first '{' after the tag and the next
				// '}', parsed with extractValue.
				int idx2 = text.indexOf('{', idx1 + startTag.length() + 1);
				section = text.substring(idx2 + 1, 
					      text.indexOf('}', idx2 + 2));
			      }
			  }
			if (section != null) {
				version = extractValue(section, "version");
			}
			remoteVersion = version;
			
			GPSXS.log("Remote version=" + remoteVersion);

			// Get a temporary key and hash the password with it:
			String response = httpGet(serverUrl + getKeyPath + loginName);
			String tempKey = extractValue(response, "tempkey");
			// The password itself is never sent; only the hash of the password joined with the
			// temporary key goes out.
			String pwd = Hash.encode(new Hash((password + tempKey).getBytes()).digest());
			// Login
			response = httpGet(serverUrl + loginPath + loginName + "&password=" + pwd + "&platform=" + System.getProperty("microedition.platform") + "&smsc=" + System.getProperty("wireless.messaging.sms.smsc"));
			if (isResultOk(response)
					&& "OK".equals(extractValue(response, "loginresult"))) {
				// Session key received at login:
				sessionKey = extractValue(response, "key");
				GPSXS.log("Got session key");
				state = 1;
			} else {
				state = 3;
			}
		}
		// Latest location fix:
		if (state != 3
				&& latitude != null && longitude != null) {
			GPSXS.log("sending coordinates lat=" + latitude + " long=" + longitude);

			//cellid & network info. This is optional, stick as params at end of 
			//location report

			String cellid = System.getProperty("CellID");
			if(cellid == null || cellid.length() == 0) {
					//sonyerickson			
					cellid = System.getProperty("com.sonyericsson.net.cellid");
			}
			if(cellid == null || cellid.length() == 0) {
				//generic
				cellid = System.getProperty("phone.cid");
			}
			
			String lac = System.getProperty("LocAreaCode");
			if(lac == null || lac.length() == 0) {
					//sonyerickson			
					lac = System.getProperty("com.sonyericsson.net.lac");
			}
			if(lac == null || lac.length() == 0) {
				//generic
				lac = System.getProperty("phone.lac");
			}
			String mcc = System.getProperty("com.sonyericsson.net.cmcc");
			if(mcc == null || mcc.length() == 0) {
					//sonyerickson			
					mcc = System.getProperty("com.sonyericsson.net.mcc");
			}
			if(mcc == null || mcc.length() == 0) {
				//generic
				mcc = System.getProperty("phone.mcc");
			}
			String mnc = System.getProperty("com.sonyericsson.net.cmnc");
			if(mnc == null || mnc.length() == 0) {
					//sonyerickson			
					mnc = System.getProperty("com.sonyericsson.net.mnc");
			}
			if(mnc == null || mnc.length() == 0) {
				//generic
				mnc = System.getProperty("phone.mnc");
			}
			// Fallback from the IMSI: its first 3 digits become the MCC and the next 3 the MNC,
			// e.g. "244051234567890" gives mcc "244" and mnc "051".
			if(mcc == null || mcc.length() == 0 || mnc == null || mnc.length() == 0) {
				String imsi = System.getProperty("IMSI");
				if(imsi == null || imsi.length() == 0) {
					//generic
					imsi = System.getProperty("phone.imsi");
				}
				if(imsi == null || imsi.length() == 0) {
					//nokia			
					imsi = System.getProperty("com.nokia.IMSI");
				}
				if(imsi == null || imsi.length() == 0) {
					//siemens			
					imsi = System.getProperty("com.siemens.IMSI");
				}
				if(imsi != null && imsi.length() >= 6) {
					mcc = imsi.substring(0, 3);
					mnc = imsi.substring(3, 6);
				}
			}
			// Only non-empty values are added, each as "&name=value".
			StringBuffer extraparams = new StringBuffer();
			if(cellid != null && cellid.length() > 0) {
				extraparams.append("&cellid=");
				extraparams.append(cellid);
			}
			if(lac != null && lac.length() > 0) {
				extraparams.append("&lac=");
				extraparams.append(lac);
			}
			if(mcc != null && mcc.length() > 0) {
				extraparams.append("&mcc=");
				extraparams.append(mcc);
			}
			if(mnc != null && mnc.length() > 0) {
				extraparams.append("&mnc=");
				extraparams.append(mnc);
			}
			String extra = extraparams.toString();
			// Send the location report...
			String response = httpGet(serverUrl + locationPath + 
					"?key=" + sessionKey + 
					"&lat=" + latitude + 
					"&lon=" + longitude +
					"&time=" + timeString +
					"&lt=" + System.currentTimeMillis() + extra);

			if (isResultOk(response)) {
				state = 1;
			} else {
				state = 4;
			}
			latitude = null;
			longitude = null;
		}
	}

  private boolean isResultOk(String result) {
    if (result != null) {
      if ("OK".equals(extractValue(result, "result"))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the quoted value that follows the given key in the text.
   * @return String containing the value, or null if the key is not found.
   */
  public static String extractValue(String text, String key) {
	  String ret = null;
	  int idx1 = 0;
	  if (text != null) {
		  idx1 = text.indexOf(key);
		  if (idx1 > -1 && idx1 < text.length() - 1) {
			  int idx2 = text.indexOf('"', idx1 + key.length() + 1);
			  ret = text.substring(idx2 + 1, text.indexOf('"', idx2 + 2));
		  }
	  }
	  return ret;
  }
  
  /**
   * Returns the whole response body as a String decoded with the platform default encoding.
   */
  private String httpGet(String fullUrl) throws IOException {
	  // Keep the query, which carries credentials and keys, out of the log.
	  int query = fullUrl.indexOf('?');
	  GPSXS.log("Opening url: " + (query > -1 ? fullUrl.substring(0, query) : fullUrl));
	  String ret = null;
	  
	  HttpConnection hc = null;
	  ByteArrayOutputStream bas = new ByteArrayOutputStream();
	  long length = 0;
	  
	  
	  try {
	    hc = (HttpConnection) Connector.open(fullUrl);
	    GPSXS.log("Setting request");
	    hc.setRequestMethod(HttpConnection.GET);

	    GPSXS.log("Get Response");
	    try {
	    	GPSXS.log("Opening stream");
	    	responseStream = hc.openInputStream();
	    	GPSXS.log("get length stream");
	    	length = hc.getLength();
	    } catch(Throwable t) {
	    	GPSXS.log("Exception: " + t);
	    }
	    try {
	    	int i = 0;
	    	int total = 0; //fallback if we didnt get the contentlength
	    	int ch;
	    	// Serves as both the buffer size and the maximum number of read calls when no length
	    	// is given.
	    	final int maxRead = 1000; //just to avoid infinite while loops...
	    	int numread = 0;
	    	byte[] buffer = new byte[maxRead];

	    	GPSXS.log("Length: " + length);
	    	if(length != -1) {
	    		// With a known length exactly that many single reads are made; a read that hits
	    		// end of stream writes nothing but still counts.
	    		while(i < length) {
	    			if((ch = responseStream.read()) != -1) {
	    				GPSXS.log("Read: " + i);
	    				bas.write(ch);
	    			}
	    			i++;
	    		}
	    	} else {
	    		while (numread != -1 && total < maxRead) {					
		    		numread = responseStream.read(buffer);
		    		GPSXS.log("Read: " + numread);
		    		total++;
		    		if (numread != -1) {
		    			bas.write(buffer, 0, numread);
		    		}
		    	}
	    	}
	    } catch (IOException e) {
	    	GPSXS.log("Exception");
	    	e.printStackTrace();
	    	// A read error marks state 5 but still returns whatever bytes arrived before it.
	    	state = 5;
	    }

	    GPSXS.log("Received " + bas.size() + " bytes from server");
	    ret = new String(bas.toByteArray());
	    	
	    return ret;
	  } finally {
	    if (responseStream != null) {
	    	responseStream.close();
	    }
	    if (hc != null) {
	    	hc.close();
	    }
	  }
  }
  
  /**
   * Set the password to use for login.
   * 
   * @param pw
   *            A String of the password, may be empty.
   */
  public final void setPassword(String pw) {
	// Only the first change of either credential sets the flag and state 2; the next synchronize()
	// then logs out before logging in again.
	if (pw != null && !credentialsChanged){
		credentialsChanged  = true;
	    state = 2;
	}
    password = pw;
  }

  /**
   * Set login name to use for login.
   * 
   * @param ln
   *            A String representing the loginname, may be empty.
   */
  public final void setLoginName(String ln) {
	if (ln != null && !credentialsChanged){
		credentialsChanged  = true;
	    state = 2;
	}
	loginName = ln;
  } 

  /**
   * Set the stopped flag, effectively halting this thread.
   */
  public final void stop() {
    stopped = true;
  }

}
