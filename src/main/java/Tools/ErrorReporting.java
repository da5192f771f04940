/*
 * Collects package and device build details once, then sends crash reports, user reviews and debug
 * histories through renrarex.SendErrorOnServer, each with a JSON object of those details plus
 * current internal storage figures. The constructor reads the environment into the string fields
 * and records the default uncaught-exception handler present at that moment. uncaughtException
 * reports the throwable and then hands it on to that handler. sendToRenrarex and sendErrorHistory
 * post from a new background thread and share the sending flag, so a call made while an earlier
 * one is marked in progress sends nothing.
 */
package Tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorReporting implements java.lang.Thread.UncaughtExceptionHandler {

  private Context ctx;

  /**
   * Handler that was the default when this object was built; uncaughtException calls it last so
   * the earlier crash handling still runs after the report.
   */
  private Thread.UncaughtExceptionHandler oldHandler;
  
  private ApiRenrarex renrarex;
  
  /**
   * Set true while a background send from sendToRenrarex or sendErrorHistory runs; those methods
   * start no new thread while it is true, but uncaughtException ignores it.
   */
  private boolean sending = false;

  /**
   * Filled by getEnvironmentInfo and copied into every report by getJsonVariables; any field not
   * reached before an exception there stays empty, or zero for Time.
   */
  String VersionName="";
  String PackageName="";
  String FilePath="";
  String PhoneModel="";
  String AndroidVersion="";
  String Board="";
  String Brand="";
  String Device="";
  String Display="";
  String FingerPrint="";
  String Host="";
  String ID="";
  String Manufacturer="";
  String Model="";
  String Product="";
  String Tags="";
  long Time=0L;
  String Type="";
  String User="";
  
  String renrarex_user = "";
  String renrarex_sid = "";

  public ErrorReporting(Context ctx) {
    this.ctx = ctx;
    this.renrarex = new ApiRenrarex();
    this.renrarex.init(ctx);
    getEnvironmentInfo();
    // The constructor only reads the current default handler; it does not make this object the
    // default.
    oldHandler = Thread.getDefaultUncaughtExceptionHandler();
  }
  
	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		// The report goes out on its own thread, and this call waits for it before the
		// previous handler runs.
		Thread reporter = new Thread(new Runnable() {
			public void run() {
				// Stack trace text goes as the first argument, with the device JSON carrying
				// neither rating nor review.
				renrarex.SendErrorOnServer(getStackTrace(e), getJsonVariables().toString());
			}
		});
		reporter.start();
		try {
			reporter.join();
		} catch (InterruptedException ie) {
			// Restores the interrupted status; the old handler still runs afterwards.
			Thread.currentThread().interrupt();
		}
        if (oldHandler != null)
            oldHandler.uncaughtException(thread, e);
	}
	
	
 /**
  * Sends review as the first argument to SendErrorOnServer and again under ReviewFromUser, with
  * rateValue under RatingFromUser; a null rateValue or review leaves that key out.
  */
 public void sendToRenrarex(final String review, final String rateValue) {
    if (!sending)
     new Thread(new Runnable() {
      public void run() {
    	sending = true;
      	renrarex.SendErrorOnServer(review, getJsonVariables(rateValue, review).toString());
      	sending = false;
      }
    }).start();
   }
 
 /**
  * Reuses the review path: the stack trace of e fills the review slot and errorName the rating
  * slot, so for errorName "login" the JSON has RatingFromUser "login" and ReviewFromUser holding
  * the trace.
  */
 public void sendToRenrarex(final String errorName, Exception e) {
	 sendToRenrarex(getStackTrace(e), errorName);
 }
 
 public void sendErrorHistory(final Exception e, final String lastEvents) {
	 if (!sending)
     new Thread(new Runnable() {
      public void run() {
    	sending = true;
    	JSONObject js = getJsonVariables(null, lastEvents);
    	try {
			// Overwrites the build fingerprint put by getJsonVariables so this report carries the
			// marker debug_data, while lastEvents travels under ReviewFromUser.
			js.put("FingerPrint", "debug_data");
		} catch (Exception er) {
			er.printStackTrace();
		}
      	renrarex.SendErrorOnServer(getStackTrace(e), js.toString());
      	sending = false;
      }
    }).start();
   }
 
  /**
   * Prints the whole trace, including any "Caused by" chain, into a StringWriter and returns that
   * text.
   */
  public static String getStackTrace(final Throwable t) {
    final Writer result = new StringWriter();
    final PrintWriter printWriter = new PrintWriter(result);
    t.printStackTrace(printWriter);
    return result.toString();
 }
  
   
  /**
   * Version and package name come from the PackageManager, the rest from android.os.Build; any
   * exception is printed and leaves the later fields at their defaults.
   */
  private void getEnvironmentInfo() {
        PackageManager pm = this.ctx.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            VersionName = pi.versionName;
            PackageName = pi.packageName;
            FilePath = ctx.getFilesDir().getAbsolutePath();
            PhoneModel = android.os.Build.MODEL;
            AndroidVersion = android.os.Build.VERSION.RELEASE;
            Board = android.os.Build.BOARD;
            Brand = android.os.Build.BRAND;
            Device = android.os.Build.DEVICE;
            Display = android.os.Build.DISPLAY;
            FingerPrint = android.os.Build.FINGERPRINT;
            Host = android.os.Build.HOST;
            ID = android.os.Build.ID;
            Model = android.os.Build.MODEL;
            Product = android.os.Build.PRODUCT;
            Tags = android.os.Build.TAGS;
            Time = android.os.Build.TIME;
            Type = android.os.Build.TYPE;
            User = android.os.Build.USER;
            
        }   catch (PackageManager.NameNotFoundException e) {
            
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private JSONObject getJsonVariables() {
    	return getJsonVariables(null, null);
    }

    /**
     * Builds a fresh object on each call, so storage sizes are read at report time; numbers are
     * stored as strings. If any put throws, an empty object is returned and keys already added are
     * dropped.
     */
    private JSONObject getJsonVariables(String rateValue, String review) {
        
        JSONObject json;
 
        try {
        	json = new JSONObject();
        	json.put("VersionName", this.VersionName);
        	json.put("PackageName", this.PackageName);
        	json.put("FilePath", this.FilePath);
        	json.put("PhoneModel", this.PhoneModel);
        	json.put("AndroidVersion", this.AndroidVersion);
        	json.put("Board", this.Board);
        	json.put("Brand", this.Brand);
        	json.put("Device", this.Device);
        	json.put("Display", this.Display);
        	json.put("FingerPrint", this.FingerPrint);
        	json.put("Host", this.Host);
        	json.put("Model", this.Model);
        	json.put("Product", this.Product);
        	json.put("Tags", this.Tags);
        	json.put("Time", String.valueOf(this.Time));
        	json.put("Type", this.Type);
        	json.put("User", this.User);
        	json.put("AvailableInternalMemorySize", String.valueOf(getAvailableInternalMemorySize()));
        	json.put("TotalInternalMemorySize", String.valueOf(getTotalInternalMemorySize()));
        	if (rateValue != null) json.put("RatingFromUser", rateValue);
        	if (review != null) json.put("ReviewFromUser", review);
        	
        } catch (JSONException ex) {
            json = new JSONObject();
            ex.printStackTrace();
        }
        return json;
    }
/**
 * Bytes free on the data partition, found as available blocks times block size; for example 250000
 * blocks of 4096 bytes gives 1024000000.
 */
public long getAvailableInternalMemorySize() {
    File path = Environment.getDataDirectory();
    StatFs stat = new StatFs(path.getPath());
    long blockSize = stat.getBlockSize();
    long availableBlocks = stat.getAvailableBlocks();
    return availableBlocks * blockSize;
}

/**
 * Same calculation with the total block count, so the result is the partition's full size in
 * bytes.
 */
public long getTotalInternalMemorySize() {
    File path = Environment.getDataDirectory();
    StatFs stat = new StatFs(path.getPath());
    long blockSize = stat.getBlockSize();
    long totalBlocks = stat.getBlockCount();
    return totalBlocks * blockSize;
}

}
