/*
 * Appends timestamped trace lines to one log file per day and mirrors each line to Log.iNum. Every
 * overload funnels into the synchronized four-argument TraceLog. It creates the log directory if
 * needed, prunes old or misnamed files through deleteOldFile, and then opens, writes, flushes and
 * closes a FileWriter in append mode. The writer sits in a static field, and the synchronized
 * method keeps concurrent calls from sharing it.
 */
package util;

import android.log.Log;

import com.teltatra.incheonjavataxi.MyApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class Logging {

    /**
     * Reopened for every line and closed in the finally block, so no writer stays open between
     * calls.
     */
    private static FileWriter logWriter;

	public static void TraceLog(String s){
		TraceLog("teltatra",s, false);
	}
	
	public static void TraceLog(Class cls, String msg){
		TraceLog(cls.getSimpleName(),msg, false);
	}

	public static void TraceLog(String tag, String msg){
		TraceLog(tag, msg, false);
	}

	/**
	 * bDetails only chooses the number passed to Log.iNum, 2 when true and 3 otherwise; the line
	 * written to the file is the same either way.
	 */
	public static synchronized void TraceLog(String tag, String msg, boolean bDetails){

        if(bDetails){
            Log.iNum(2, tag, msg);
        }else{
            Log.iNum(3, tag, msg);
        }


		String stPath = MyApplication.mLogFilePwd;

		File mLogPath = null;
		mLogPath = new File(stPath);

		if( !mLogPath.exists()){
			mLogPath.mkdir();
		}

		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.KOREA);

		String todaystamp = dayFormat.format(new Date());
		String timestamp = sdf.format(new Date());

		// The file name is stPath followed directly by log_yyyyMMdd.log, with no separator added
		// in between. It matches the name_yyyyMMdd form that deleteOldFile keeps.
		StringBuffer filename=new StringBuffer();

		filename.append(stPath);
		filename.append("log");
		filename.append("_");
		filename.append(todaystamp);
		filename.append(".log");
        
        // A finished line reads like "[HH:mm:ss] tag, msg: (Caller.java:42)".
        StringBuffer output=new StringBuffer();
        output.append("[");
        output.append(timestamp);
        output.append("] ");
        output.append(tag);
        output.append(", ");
        output.append(msg);
        // Index 2 skips this method and one overload wrapper, so the locator names the code that
        // called a one- or two-argument TraceLog.
        output.append(getLocator(new Exception().getStackTrace()[2]));

		try {
						
			// Pruning runs before every write. Today's file is 0 days back, so it is never removed
			// before it is appended to.
			deleteOldFile(stPath);
			
			
			logWriter = new FileWriter( filename.toString(), true );
			logWriter.write( output.toString()); 
			logWriter.write("\r\n");
			logWriter.flush();

		} catch (IOException e) { 
			e.printStackTrace();
		}finally{
			// If the FileWriter constructor threw, logWriter still holds the previous, already
			// closed writer or null. The catch below absorbs whatever close then raises.
			try {
				logWriter.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * Formats the frame as ": (File.java:N)". A frame with no file information prints "null" and a
     * negative line number.
     */
    public static String getLocator(StackTraceElement ste){
        return String.format(Locale.getDefault(), ": (%s:%d)", ste.getFileName(), ste.getLineNumber());
    }

	// Removes files older than about 7 days (30-day months) and files not named like name_yyyyMMdd...
	private static void deleteOldFile(String dirs){
		File targetDir=new File(dirs);
		Calendar cal=Calendar.getInstance();
		int year=cal.get(Calendar.YEAR);
		int month=cal.get(Calendar.MONTH)+1;
		int day=cal.get(Calendar.DATE);
		// Dates become day counts on a 360-day year. For example, today at month 4 day 5 gives
		// 4*30+5 = 125 plus the year part, and a file stamped month 3 day 28 of the same year
		// gives 118. That is a gap of 7, so the file is kept; a gap of 8 deletes it.
		int sumdate=year*12*30+month*30+day;
		int target_sumdate=0;
		
		String deletetargetfiles[]=targetDir.list();
		List<String> deletedFileNames=new Vector();
		String tmpFilename="";
		
		if(deletetargetfiles != null && deletetargetfiles.length>0){
			String tmpSplitFilenames[]=null;
			
				for(String fileItem : deletetargetfiles){
					
					tmpSplitFilenames=fileItem.split("_");
					// A name must split into exactly two parts on '_' with at least eight
					// characters after the underscore. log_yyyyMMdd.log qualifies; names with no
					// underscore or with several go straight to deletion.
					if(tmpSplitFilenames.length==2 && tmpSplitFilenames[1].length()>=8 ){
						tmpFilename=tmpSplitFilenames[1].substring(0,8);
					
						try {
							target_sumdate=Integer.parseInt(tmpFilename.substring(0,4))*12*30+Integer.parseInt(tmpFilename.substring(4,6))*30+Integer.parseInt(tmpFilename.substring(6,8));
						} catch (NumberFormatException e) {
							target_sumdate=0;	// no date after the underscore: deleted like other misnamed files
						}
						
						if( (sumdate-target_sumdate) > 7)
							deletedFileNames.add(fileItem);
					}else{
						deletedFileNames.add(fileItem);
					}
					
				}
				
				// The result of delete is ignored. A file that cannot be removed stays and is
				// tried again on the next write.
				for(String deletefile : deletedFileNames){
					new File(dirs+File.separatorChar+deletefile).delete();
				}
			
			
		}
		
	}

}
