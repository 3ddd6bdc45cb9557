/*
 * Lists the directory named by MyApplication.mLogFilePwd and returns its entries, directories
 * included, sorted by path name. It first creates the final directory level if that is absent.
 * Because File compares path strings, files named log_yyyyMMdd.log come out oldest first.
 */
package util;

import android.log.Log;

import com.teltatra.incheonjavataxi.MyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class LogFileManager {

    public File[] Getfilelist(){

        String stPath = MyApplication.mLogFilePwd;
        Log.w("Logging","!!!!! stPath !!!!!: " + stPath);
        File mLogPath = new File(stPath);

        if( !mLogPath.exists()){
            mLogPath.mkdir();
        }

        File[] logFiles = new File(stPath).listFiles();
        // An unreadable directory lists nothing.
        if (logFiles == null) logFiles = new File[0];

        ArrayList<String> listFileName = new ArrayList<String>() ;
        Arrays.sort(logFiles) ;
        return logFiles;

    }

}
