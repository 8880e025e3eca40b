package com.zendavel.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.zendavel.common.boxremotesercer.BoxServerInfo;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.debugtools.DebugLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class HelperUtil {

    @SuppressWarnings("unused")
	private static final String TAG = "HelperUtil";
    private static final int ANDROID_OS_BUILD_VERSION_CODES_HONEYCOMB = 11;
    private static final int ANDROID_OS_BUILD_VERSION_CODES_HONEYCOMB_MR1 = 12;
    private static final int ANDROID_OS_BUILD_VERSION_CODES_ICE_CREAM_SANDWICH = 14;
    private static final int ANDROID_OS_BUILD_VERSION_CODES_JELLY_BEAN = 16;
    private static final int ANDROID_OS_BUILD_VERSION_CODES_KITKAT=19;

    /**
     * Check the compatibility whether the version of android system is later then Android 2.2.
     * 
     * @return
     */
    public static boolean isFroyoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    /**
     * Check the compatibility whether the version of android system is later then Android 2.3.
     * 
     * @return
     */
    public static boolean isGingerbreadOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * Check the compatibility whether the version of android system is later then Android 3.0.
     * 
     * @return
     */
    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= ANDROID_OS_BUILD_VERSION_CODES_HONEYCOMB;
    }

    /**
     * Check the compatibility whether the version of android system is later then Android 3.1.
     * 
     * @return
     */
    public static boolean isHoneycombMR1OrLater() {
        return Build.VERSION.SDK_INT >= ANDROID_OS_BUILD_VERSION_CODES_HONEYCOMB_MR1;
    }

    /**
     * Check the compatibility whether the version of android system is later then Android 4.0.
     * 
     * @return
     */
    public static boolean isICSOrLater() {
        return Build.VERSION.SDK_INT >= ANDROID_OS_BUILD_VERSION_CODES_ICE_CREAM_SANDWICH;
    }
    
    /**
     * Check the compatibility whether the version of android system is later then Android 4.1.
     * 
     * @return
     */
    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= ANDROID_OS_BUILD_VERSION_CODES_JELLY_BEAN;
    }
    
    /**
     * Check the compatibility whether the version of android system is later then Android 4.4.
     * 
     * @return
     */
    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= ANDROID_OS_BUILD_VERSION_CODES_KITKAT;
    }

    /**
     * Check the current orientation is in landscape mode.
     * 
     * @param mContext
     * @return
     */
    public static boolean isLandscapeMode(Context mContext) {
        boolean result = false;
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            result = true;
        }

        return result;
    }

    /**
     * get screen size.
     * 
     * @param windowManger
     * @return
     */
    public static int[] getScreenSize(WindowManager windowManger) {
        DisplayMetrics metric = new DisplayMetrics();
        windowManger.getDefaultDisplay().getMetrics(metric);
        int[] screenInfo = {
                metric.widthPixels, metric.heightPixels
        };
        return screenInfo;
    }

    /**
     * get inches of screen.
     * 
     * @param windowManger
     * @return
     */
    public static double getScreenInch(WindowManager windowManger) {
        double diagonalInches1;
        double diagonalInches2;
        double maxInches;

        DisplayMetrics dm = new DisplayMetrics();
        windowManger.getDefaultDisplay().getMetrics(dm);

        // Returns the larger of two diagonal estimates, one from the physical xdpi/ydpi and one
        // from the densityDpi bucket. At 1080x1920 and 400 dpi on both axes the first is sqrt(2.7²
        // + 4.8²) ≈ 5.51 inches.
        diagonalInches1 = Math.sqrt(Math.pow(dm.widthPixels / dm.xdpi, 2) + Math.pow(dm.heightPixels / dm.ydpi, 2));
        diagonalInches2 = Math.sqrt(Math.pow(dm.widthPixels / dm.densityDpi, 2)
                + Math.pow(dm.heightPixels / dm.densityDpi, 2));

        if (diagonalInches1 > diagonalInches2) {
            maxInches = diagonalInches1;
        } else {
            maxInches = diagonalInches2;
        }

        return maxInches;
    }

	/**
	 * compare NAS firmware version
	 * 
	 * @param checkFW
	 *            The FW version for comparison
	 * @param nasFW
	 *            The FW version of NAS
	 * 
	 * @return The result is return 0 if two versions are equal, -1 if NAS FW is
	 *         older then checkFW, 1 if NAS FW is newer then checkFW, or -2
	 *         represents the error of long data type
	 */
	public static int compareNASFWversion(String checkFW, String nasFW) {
		// Stays -2 when either version yields no numeric part or parsing throws.
		int nFWUpdate = -2;
		try {
			String checkFW_Check = extractNumericNASFirmwareVersion(checkFW);
			String nasFW_Check = extractNumericNASFirmwareVersion(nasFW);

			DebugLog.log("extracted Check FW: " + checkFW_Check);
			DebugLog.log("extracted Nas FW: " + nasFW_Check);

			if (!checkFW_Check.equals("") && !nasFW_Check.equals("")) {
				// The versions are compared part by part as integers: 4.2.1 is older than 4.3.0.
				nFWUpdate = compareVersionParts(nasFW_Check, checkFW_Check);
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}

		return nFWUpdate;
	}

	private static int compareVersionParts(String v1, String v2) {
		String[] a = v1.split("\\.");
		String[] b = v2.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int n1 = i < a.length ? Integer.valueOf(a[i]) : 0;
			int n2 = i < b.length ? Integer.valueOf(b[i]) : 0;
			if (n1 != n2) {
				return n1 < n2 ? -1 : 1;
			}
		}
		return 0;
	}

	private static String extractNumericNASFirmwareVersion(String verString) {
		String versionStr = "";

		// if the original version string is empty then the result will be empty
		// as well
		if (verString == null || verString.equals("")) {
			return versionStr;
		}

		String[] verArray = verString.split("\\.");
		for (int i = 0, counter = 3; i < counter; i++) {
			try {
				// if there are at most three dots inside version number, we
				// discard the rest of the version
				if ((i < verArray.length) && (Integer.valueOf(verArray[i]) > -1)) {
					versionStr += verArray[i];

					if (i < 2) {
						versionStr += ".";
					}
				}
			} catch (Exception e) {
				DebugLog.log(e);
				break;
			}
		}

		return versionStr;
	}
	
	/**
	 * Returns -1 when currentAppVersion is older than checkAppVersion, 1 when newer and 0 when
	 * equal. Returns -2 when either gives nothing numeric or parsing throws.
	 */
	public static int compareAPPversion(String checkAppVersion, String currentAppVersion) {
		int compareResult = -2;
        try {
            String checkAPPVersion = extractNumericToThreeVersion(checkAppVersion);
            String currentAPPVersion = extractNumericToThreeVersion(currentAppVersion);
            
            DebugLog.log("extracted Check APP version: "+checkAPPVersion);
            DebugLog.log("extracted current APP version: "+currentAPPVersion);
            
            if(!checkAPPVersion.equals("") && !currentAPPVersion.equals("")){
	            // e.g. "1.2.3" is compared part by part as 1, 2 and 3.
	            
	            int nCompare = compareVersionParts(currentAPPVersion, checkAPPVersion);
	            
	            if (nCompare < 0) {
	            	compareResult = -1;
	            } else if (nCompare > 0) {
	            	compareResult = 1;
	            } else {
	            	compareResult = 0;
	            }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return compareResult;
	}
	
	private static String extractNumericToThreeVersion(String verString) {
		String versionStr = "";

		// if the original version string is empty then the result will be empty
		// as well
		if (verString == null || verString.equals("")) {
			return versionStr;
		}

		// Works like extractNumericNASFirmwareVersion, but parts missing from a short version are
		// filled with "0", so "1.2" gives "1.2.0". A non-integer part still ends the loop.
		String[] verArray = verString.split("\\.");
		for (int i = 0, counter = 3; i < counter; i++) {
			try {
				// if there are at most three dots inside version number, we
				// discard the rest of the version
				if (i < verArray.length) {
					if(Integer.valueOf(verArray[i]) > -1){
						versionStr += verArray[i];
						
						if (i < 2) {
							versionStr += ".";
						}
					}
		        } else {
		        	versionStr += "0";
		        }
			} catch (Exception e) {
				DebugLog.log(e);
				break;
			}
		}

		return versionStr;
	}
    
    /**
     * hide software keyboard.
     * 
     * @param context
     *            : Activity context. windowToken: window token.
     */
    public static void hideSoftInput(Context context, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only while the input method reports an active text connection.
        if (imm.isAcceptingText()) {
            DebugLog.log("Software Keyboard was shown");
            imm.hideSoftInputFromWindow(windowToken, 0);
        } else {
            DebugLog.log("Software Keyboard was not shown");
        }
    }

	/**
	 * Second precision, no zone field. Each method builds its own SimpleDateFormat, so no instance
	 * is shared across threads; the class is not thread-safe.
	 */
	private final static String DATEFORMAT="yyyy-MM-dd HH:mm:ss";
	
	/**
	 * Formats in UTC but parses back in the default zone, so the result is shifted by the local
	 * offset: in UTC+8, 12:00 local comes back as 04:00 local. Milliseconds are dropped.
	 */
	public static Date GetUTCDateTimeAsDate(Date strDate) 
	{ 
	    //note: doesn't check for null 
		return StringDateToDate(GetUTCDateTimeAsString(strDate)); 
	} 

	public static String GetUTCDateTimeAsString(Date strDate) 
	{ 
	    final String utcTime; 
	    final SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT); 

	    sdf.setTimeZone(TimeZone.getTimeZone("UTC")); 
	    utcTime= sdf.format(strDate); 

	    return utcTime; 
	} 

	/**
	 * Returns null when the text does not match DATEFORMAT; the text is read as default-zone time.
	 */
	public static Date StringDateToDate(String StrDate) 
	{ 
	    Date dateToReturn = null; 
	    final SimpleDateFormat dateFormat = new SimpleDateFormat(DATEFORMAT); 

	    try 
	    { 
	        dateToReturn = dateFormat.parse(StrDate); 
	    } 
	    catch (ParseException e) 
	    { 
	        e.printStackTrace(); 
	    } 

	    return dateToReturn; 
	} 
	
	/**
	 * Formats in the device's default time zone.
	 */
	public static String translateToDateTimeString(long milliseconds){
		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(milliseconds);
		SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
		String time = sdf.format(c1.getTime());
		return time;
	}
	
	public static String getDateTimeNow(){
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATEFORMAT);
		Date date = new Date();
		return dateFormat.format(date);
	}
	
	public static Calendar translateToCalendar(long milliseconds){
		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(milliseconds);
		return c1;
	}
	
	/**
	 * Returns the round-trip time in ms. Returns -1 when the host cannot be resolved, is not
	 * reachable within timeOut ms, or the check throws. Blocks for the name lookup plus up to
	 * timeOut ms.
	 */
	public static int pingAddressTime(String hostAddress,int timeOut){
		 
		InetAddress inetAddress = null;
		int nPingTime = -1;
		try {			
			inetAddress = InetAddress.getByName(hostAddress);
			
		} catch (UnknownHostException e) {
			System.out.println("Problem, unknown host:");
			DebugLog.log(e);
		}
		
		if(inetAddress!=null){
			try {
			   Date start = new Date();
			   if (inetAddress.isReachable(timeOut)) {
				  Date stop = new Date();
				  nPingTime= (int) (stop.getTime()-start.getTime());
			   }
			} catch (IOException e) {
			   System.out.println("Problem, a network error has occurred:");
			   DebugLog.log(e);
			} catch (IllegalArgumentException e) {
			   System.out.println("Problem, timeout was invalid:");
			   DebugLog.log(e);
			 }				
		}
		return nPingTime;
	}
	
	public static void toastMessage(final Activity activity ,final String msg, final int duration){
    	try{
    		// Posted to the UI thread, so callers on any thread may use this.
    		activity.runOnUiThread(new Runnable() {
    			public void run() {
    	    		Toast.makeText(activity, msg, duration).show();					
    			}
    		});
    	}catch(Exception e){
    		DebugLog.log(e);
    	}


	}
	
	public static void toastMessage(final Context activityContext ,final String msg, final int duration){
		// The cast runs outside any try, so a Context that is not an Activity throws
		// ClassCastException to the caller.
		toastMessage((Activity)activityContext, msg, duration);
	}
	
	public static int getScreenLayoutSize(Context context){
		int result = -1; 
		// The masked value is one of the SCREENLAYOUT_SIZE_* constants; 0 (undefined) is returned
		// as is.
		result =  context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		if(result == Configuration.SCREENLAYOUT_SIZE_SMALL) { 
		    DebugLog.log("HelperUtil - Screen layout size is small");
		} else if(result == Configuration.SCREENLAYOUT_SIZE_NORMAL) { 
		    DebugLog.log("HelperUtil - Screen layout size is normal");
		} else if(result == Configuration.SCREENLAYOUT_SIZE_LARGE) { 
		    DebugLog.log("HelperUtil - Screen layout size is large");
		} else if(result == Configuration.SCREENLAYOUT_SIZE_XLARGE) { 
		    DebugLog.log("HelperUtil - Screen layout size is xlarge");
		}else{
		    DebugLog.log("HelperUtil - Screen layout size is undefined");			
		}
		return result;
	}
	

	
	/**
	 * Takes the first line of the Vlink_Info.txt asset that contains "package_name" and returns
	 * the text after its first "=". A missing asset, a read error or no such line falls back to
	 * the app's own package name.
	 */
	public static String getVlinkAppPackageName(Context context) {
		String appPackageName = "";
		boolean findAppNameFromTxtFile = false;
		InputStream is = null;
		BufferedReader in = null;
		try {
			is = context.getAssets().open("Vlink_Info.txt");
			if (is != null) {
				in = new BufferedReader(new InputStreamReader(is));
				String line;

				while (true) {
					line = in.readLine();
					if (line == null) {
						break;
					}

					// With no "=", indexOf gives -1 and the whole line is kept.
					String info = line.substring(line.indexOf("=") + 1);

					if (line.contains("package_name")) {
						appPackageName = info;
						findAppNameFromTxtFile = true;
						break;
					}
				}
			}

		} catch (IOException e) {
			DebugLog.log(e);
		} finally {
            if(is !=null){
                try {
                	is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(in!=null){
                try {
                	in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }			
		}
		
		if(!findAppNameFromTxtFile){
			if(context != null){
				appPackageName = context.getPackageName();
			}
		}

		return appPackageName;
	}

	// Case-insensitive compare; runs of digits are compared by numeric value
	public static int compareString(String str1, String str2) {
		char[] chars1 = str1.toLowerCase().toCharArray();
		char[] chars2 = str2.toLowerCase().toCharArray();
		int len1 = chars1.length;
		int len2 = chars2.length;
		int pos1 = 0;
		int pos2 = 0;
		try {
			while ((pos1 < len1) && (pos2 < len2)) {
				int next1 = pos1 + 1;
				char ch1 = chars1[pos1];
				int next2 = pos2 + 1;
				char ch2 = chars2[pos2];
				if ((ch1 >= '0') && (ch1 <= '9') && (ch2 >= '0') && (ch2 <= '9')) {
					int num1 = ch1 - '0';
					int num2 = ch2 - '0';
					while (next1 < len1) {
						ch1 = chars1[next1];
						if ((ch1 < '0') || (ch1 > '9'))
							break;
						num1 = num1 * 10 + ch1 - '0';
						++next1;
					}

					while (next2 < len2) {
						ch2 = chars2[next2];
						if ((ch2 < '0') || (ch2 > '9'))
							break;
						num2 = num2 * 10 + ch2 - '0';
						++next2;
					}

					// Numeric runs give ±1 while other mismatches give the raw char difference, so
					// only the sign is meaningful. "file2" against "file10" compares 2 with 10 and
					// returns -1.
					if (num1 - num2 != 0)
						return (num1 - num2 > 0) ? 1 : -1;
				} else if (ch1 != ch2) {
					return ch1 - ch2;
				}
				pos1 = next1;
				pos2 = next2;
			}

			// When one string runs out, the result is pos2 - pos1, or len1 - len2 when those are
			// equal. Runs equal in value but longer in digits sort first, so "a01" comes before "a1".
			if ((len1 == 0) || (len2 == 0))
				return len1 - len2;
			return (pos1 != pos2) ? -(pos1 - pos2) : len1 - len2;
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return 0;
	}

	// Case-sensitive compare; runs of digits are compared by numeric value,
	// and characters above 0xFF are ordered after the others
	public static int compareStringByAscii(String str1, String str2) {
		char[] chars1 = str1.toCharArray();
		char[] chars2 = str2.toCharArray();
		int len1 = chars1.length;
		int len2 = chars2.length;
		int pos1 = 0;
		int pos2 = 0;
		while ((pos1 < len1) && (pos2 < len2)) {
			int next1 = pos1 + 1;
			char ch1 = chars1[pos1];
			int next2 = pos2 + 1;
			char ch2 = chars2[pos2];
			if ((ch1 >= '0') && (ch1 <= '9') && (ch2 >= '0') && (ch2 <= '9')) {
				int num1 = ch1 - '0';
				int num2 = ch2 - '0';
				while (next1 < len1) {
					ch1 = chars1[next1];
					if ((ch1 < '0') || (ch1 > '9'))
						break;
					num1 = num1 * 10 + ch1 - '0';
					++next1;
				}

				while (next2 < len2) {
					ch2 = chars2[next2];
					if ((ch2 < '0') || (ch2 > '9'))
						break;
					num2 = num2 * 10 + ch2 - '0';
					++next2;
				}

				if (num1 - num2 != 0)
					return (num1 - num2 > 0) ? 1 : -1;
			} else if (ch1 != ch2) {
				// When exactly one character is above 255, the sign is reversed, so that character
				// sorts before any at or below 255: "a" against a CJK character returns a positive
				// value.
				return ch1 > 255 ^ ch2 > 255 ? ch2 - ch1 : ch1 - ch2;
			}
			pos1 = next1;
			pos2 = next2;
		}

		// This is pos1 - pos2 (len1 - len2 when those are equal), the opposite of compareString:
		// "a01" sorts after "a1".
		return (pos1 != pos2) ? pos1 - pos2 : len1 - len2;
	}
	
	/**
	 * Only a TV-remote server skips the network check; null counts as needing it.
	 */
	public static boolean needCheckNetwork(Server serverInfo){
    	boolean result = true;
    	if(serverInfo != null){
    		if(serverInfo.isTVRemoteServer()){
    			result = false;
    		}
    	}
    	return result;
	}
	
	public static Server convertTASInfoToServer(BoxServerInfo tasServerInfo){
		if(tasServerInfo == null){
			return null;
		}
		// The model name doubles as the display name. The server is always marked configured, a TV
		// remote and not QGenie, with its password remembered.
		return new Server.Builder().setName(tasServerInfo.getModelName()).setHost(tasServerInfo.getAddress())
				.setConfigured(true).setSystemPort(tasServerInfo.getPort()).setUsername(tasServerInfo.getUsername())
				.setPassword(tasServerInfo.getPassword()).setModelName(tasServerInfo.getModelName())
				.setDoRememberPassword("1").setIsQGenie(false).setTVRemoteServer(true).build();
	}
	
	public static String getDeviceName() {
	  String manufacturer = Build.MANUFACTURER;
	  String model = Build.MODEL;
	  // Case-sensitive prefix test: manufacturer "abc" with model "abc x1" gives "Abc x1", while
	  // "abc" with "Z1" gives "Abc_Z1".
	  if (model.startsWith(manufacturer)) {
	    return capitalize(model);
	  } else {
	    return capitalize(manufacturer) + "_" + model;
	  }
	}
	
	public static String getSerialId() {
		String serialID = "";
		// Below API 9 Build.SERIAL is not read and the empty string is returned.
		if (Build.VERSION.SDK_INT >= 9) {
			serialID = Build.SERIAL;
		}
		return serialID;
	}
	
	public static String getAndroidId(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		return androidId;
	}
	
	/**
	 * Upper-cases only the first character; null or empty gives "".
	 */
	private static String capitalize(String s) {
	  if (s == null || s.length() == 0) {
	    return "";
	  }
	  char first = s.charAt(0);
	      if (Character.isUpperCase(first)) {
	        return s;
	      } else {
	        return Character.toUpperCase(first) + s.substring(1);
	      }
	    } 
	
	/**
	 * Uses slashes, unlike DATEFORMAT; formats with the default time zone and locale.
	 */
	public static String transferTimeFormat(long timeMillis) {
		Date curDate = new Date(timeMillis);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
		String currentTime = sdf.format(curDate);
		
		return currentTime;
	}
	
}
