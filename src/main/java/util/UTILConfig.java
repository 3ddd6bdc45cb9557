/*
 * Static helpers shared across the app: screen and network checks, moving the app's task back to
 * the front, and saving call and configuration values. Most values go to the default
 * SharedPreferences under the key constants declared here and are written with commit, so each
 * save blocks until it is stored. The call record alone goes to a private file as JSON and is read
 * back into a PRCMDB8 with Gson.
 */
package util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.log.Log;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.teltatra.incheonjavataxi.MainActivity;
import com.brivaza.packet.PRCMDB8;
import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

public class UTILConfig
{
    public static final String ALLOC_INDEX = "call_index";
    public static final String CENTER_CODE = "CENTER_CODE";
    public static final String CENTER_INFO = "CENTER_INFO";
    public static final String LAST_ALLOC_INDE = "lastallocation";
    public static final String LAST_HOLYDAY = "holydaystateboolean";
    /**
     * Private internal-storage file holding one saved call record; each save replaces the whole
     * file.
     */
    private static final String CALL_SAVE_FILE = "calllog.json";

    /**
     * From API 20 this reports whether the device is interactive; below that it uses the older
     * isScreenOn. The else-if covers every remaining level, so the final false is reached only
     * when the screen is off.
     */
    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= 20) {
            return pm.isInteractive();
        }
        else if (android.os.Build.VERSION.SDK_INT < 20){
            if (pm.isScreenOn()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Runs two independent steps, each in its own try. When the screen is on, it calls
     * PushWakeLock.acquireCpuWakeLock and then releaseCpuLock at once; it then moves this app's
     * task to the front. A failure in the first step is logged and does not stop the second.
     */
    public static void bringBackForeGroundPower(Context context)
    {
        try {
        {
            if(isScreenOn(context))
            {
                PushWakeLock.acquireCpuWakeLock(context);
                PushWakeLock.releaseCpuLock();
            }
        }

        } catch (Exception e) {
            String emsg = e.getMessage();
            Log.log(UTILConfig.class, " err power " + emsg);
        }


        try {
            if (Build.VERSION.SDK_INT >= 11)
            {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // Searches recent tasks, not running ones, for the first task whose base intent
                // belongs to this package. A task whose base intent has no component throws here,
                // and the catch below handles it.
                List<ActivityManager.RecentTaskInfo> tasks = am.getRecentTasks(Integer.MAX_VALUE, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
                ActivityManager.RecentTaskInfo tinfo = null;

                int tcount = tasks.size();
                Log.log(UTILConfig.class, ".........CHECK recentTaskInfo " + tcount);

                for (int i = 0; i < tasks.size(); i++) {
                    String pknamme = tasks.get(i).baseIntent.getComponent().getPackageName();
                    Log.log(UTILConfig.class, ".........CHECK recentTasks.get(i).baseIntent.getComponent().getPackageName() " + pknamme);
                    if (tasks.get(i).baseIntent.getComponent().getPackageName().equals(context.getPackageName())) {
                        tinfo = tasks.get(i);
                        break;
                    }
                }
                if (tinfo != null)
                {
                    // id is -1 when the task is not running, so only a live task is moved.
                    // moveTaskToFront is given the persistentId.
                    if( tinfo.id > -1 ){
                        String taskInfoText = String.valueOf(tinfo);
                        Log.log(UTILConfig.class, ".........CHECK recentTasks.get(i).baseIntent.getComponent().getPackageName() " + taskInfoText);
                        am.moveTaskToFront(tinfo.persistentId, ActivityManager.MOVE_TASK_WITH_HOME);
                    }
                }
                return;
            }
        }catch (Exception e){
            String smg = e.getMessage();
            Log.log(UTILConfig.class, ".........CHECK TASL..e" + smg);
        }
    }


    /**
     * Does the same lookup and move as the second step of bringBackForeGroundPower, but without a
     * try, so any exception reaches the caller. It returns false in every case.
     */
    public static boolean bringBackGroudToForeGround(Context context)
    {
        if (Build.VERSION.SDK_INT >= 11)
        {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RecentTaskInfo> tasks = am.getRecentTasks(Integer.MAX_VALUE, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
            ActivityManager.RecentTaskInfo tinfo = null;

            int tcount = tasks.size();
            Log.log(UTILConfig.class, ".........CHECK bringBackGroudToForeGround " + tcount);

            for (int i = 0; i < tasks.size(); i++) {
                String pknamme = tasks.get(i).baseIntent.getComponent().getPackageName();
                Log.log(UTILConfig.class, ".........CHECK recentTasks.get(i).baseIntent.getComponent().getPackageName() " + pknamme);
                if (tasks.get(i).baseIntent.getComponent().getPackageName().equals(context.getPackageName())) {
                    tinfo = tasks.get(i);
                    break;
                }
            }
            if( tinfo != null ){
                if( tinfo.id > -1 ){
                    String taskInfoText = String.valueOf(tinfo);
                    Log.log(UTILConfig.class, ".........CHECK recentTasks.get(i).baseIntent.getComponent().getPackageName() " + taskInfoText);
                    am.moveTaskToFront(tinfo.persistentId, ActivityManager.MOVE_TASK_WITH_HOME);
                }
            }
        }
        return false;
    }


    /**
     * Compares the top activity of up to 10 running tasks with myPackage. A match in any of them
     * returns true, not only a match in the front task.
     */
    public static boolean isForeground(Context context, String myPackage) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(10);

        if (tasks.isEmpty() == false) {
            int j = tasks.size();
            for (int i = 0; i < j; i++) {
                if (tasks.get(i).topActivity.getPackageName().equals(myPackage)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Looks only at the first of this app's own tasks. It returns true when that task's top
     * activity is MainActivity in this package; any exception, such as a null topActivity, is
     * swallowed and gives false.
     */
    public static boolean isRunningJavaTaxi(Context context) {

        Log.log("getClass()", "fcm isRunningJavaTaxi: " + context);

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> tasks = am.getAppTasks();

        Log.log("getClass()", "fcm tasks: " + tasks);

        if (tasks != null && tasks.size() > 0 ) {
            try {
                ComponentName cn = tasks.get(0).getTaskInfo().topActivity;
                String packagename = cn.getPackageName();

                if (packagename.equalsIgnoreCase(context.getPackageName())) {
                    if(cn.getClassName().equals(MainActivity.class.getName())){
                        return true;
                    }
                }

            }
            catch (Exception e){}
        }

        return false;
    }

    /**
     * Returns true when Wi-Fi is connected or connecting, checking mobile only after Wi-Fi. If
     * getNetworkInfo returns null for a type, the NullPointerException that follows gives false
     * without checking further.
     */
    public static boolean isNewWorkOnline(Context context)
    {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo.State wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
                return true;
            }


            NetworkInfo.State mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
            if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {
                return true;
            }
        } catch (NullPointerException e) {
            return false;
        }
        return false;
    }

    public static void CallDataSaveIndex(Context context,String allocJSON)
    {
        // Opening in MODE_PRIVATE truncates the file first. A later failure, including a null
        // allocJSON, is dropped silently and can leave an empty file behind.
        try (FileOutputStream ofos = context.openFileOutput(CALL_SAVE_FILE, Context.MODE_PRIVATE)) {
            ofos.write(allocJSON.getBytes());
        } catch (Exception e) { }
    }


    /**
     * Returns null when the file is missing or unreadable, or when its text is not valid JSON for
     * PRCMDB8; Gson also yields null for an empty file.
     */
    public static PRCMDB8 CallDataGetAllocIndex(Context context)
    {
        PRCMDB8 logData= null;
        try {
            FileInputStream ofis = context.openFileInput(CALL_SAVE_FILE);
            // available() sizes the buffer to the whole local file, so the first read fills it and
            // the next returns -1 (an empty file's buffer reads 0 at once).
            byte[] buf = new byte[ofis.available()];

            int r = 0;
            while ((r = ofis.read(buf)) > 0) {
            }
            ofis.close();

            Gson gson = new Gson();
            // Decodes with the platform default charset, which is also how CallDataSaveIndex
            // encoded the text.
            logData =   gson.fromJson( new String(buf) , PRCMDB8.class  );

        } catch (Exception e) { }
        return logData;
    }
    

   /**
    * Uses the same checks and the same null handling as isNewWorkOnline.
    */
   private static boolean isOnline(Context context)
   {
      try
      {
         ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

         NetworkInfo.State wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
         if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING)
         {
            return true;
         }


         NetworkInfo.State mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
         if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING)
         {
            return true;
         }
      } catch (NullPointerException e)
      {
         return false;
      }
      return false;
   }

    public static Integer CallIndexDataGet(Context context)
    {
      // Yields 0 when no index has been saved.
      return PreferenceManager.getDefaultSharedPreferences(context).getInt(UTILConfig.ALLOC_INDEX, 0);
    }

    public static void CallIndexSave(Context context,int index)
    {
      SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
      prefs.putInt(UTILConfig.ALLOC_INDEX, index);
      // commit writes synchronously and returns whether the write succeeded; the result is only
      // logged.
      boolean result = prefs.commit();

      Log.log(UTILString.class, "..CallIndexSave.result " + result);
    }
    public static String LastCallAllocationDataGet(Context context)
    {
      // Yields an empty string when nothing has been saved.
      return PreferenceManager.getDefaultSharedPreferences(context).getString(UTILConfig.LAST_ALLOC_INDE, "");
    }

    public static void LastCallAllocationDataSave(Context context,String alloc_json)
    {
      SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
      prefs.putString(UTILConfig.LAST_ALLOC_INDE, alloc_json);
      boolean result =prefs.commit();

      Log.log(UTILString.class, "..LastCallAllocationDataSave." + alloc_json);
      Log.log(UTILString.class, "..LastCallAllocationDataSave.result " + result);
    }
    public static void OnSetStateHolyDayValue(Context context,boolean holyDayState)
    {
      SharedPreferences.Editor prefs =  PreferenceManager.getDefaultSharedPreferences(context).edit();
      prefs.putBoolean(UTILConfig.LAST_HOLYDAY, holyDayState);
      prefs.commit();
    }
    public static boolean OnGetStateHolyDayValue(Context context)
    {
      return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(UTILConfig.LAST_HOLYDAY, false);
    }
    /**
     * The key is the class's simple name, so classes with the same simple name in different
     * packages share one entry. A null context and a missing key both yield the same default text.
     */
    public static String ONConfGetDataJsonStringByClassName(Context context, Class  name )
    {
      if( context ==null ){
         return "자바택시";
      }
      return PreferenceManager.getDefaultSharedPreferences(context).getString(name.getSimpleName(), "자바택시");
    }

    public static void ONConfSaveDataJsonStringByClassName(Context context,Class ClassName,String json_data)
    {
      SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
      prefs.putString(ClassName.getSimpleName(), json_data);
      prefs.commit();
    }

    public static void ONSaveCenterInfo(Context context,String center_info)
    {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putString(UTILConfig.CENTER_INFO, center_info);
        prefs.commit();
    }
    public static String getConfCenterInfo(Context context)
    {
        // Yields "99" when nothing is saved, the same default as getConfSaveByCenterCode.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(UTILConfig.CENTER_INFO, "99");
    }
    public static void ONSaveByCenterCode(Context context,String center_code)
    {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putString(UTILConfig.CENTER_CODE, center_code);
        prefs.commit();
    }

    public static String getConfSaveByCenterCode(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(UTILConfig.CENTER_CODE, "99");
    }


    /**
     * Also serves as the preference key for the large-call setting. setCALL_LARGE changes the key
     * that ONSaveCallLarge and getSaveCallLarge use, so values saved under an earlier key are no
     * longer read.
     */
    public static String CALL_LARGE = "CALL_LARGE";
    public static void setCALL_LARGE(String s ){
        CALL_LARGE = s;
    }
    public static String getCALL_LARGE(  ){
        return CALL_LARGE;
    }


    public static void ONSaveCallLarge(Context context,boolean lagerbutton)
    {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putBoolean(CALL_LARGE, lagerbutton);
        prefs.commit();
    }

    public static boolean getSaveCallLarge(Context context)
    {
        // Yields true when nothing has been saved under the current key.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(CALL_LARGE, true);
    }


    public static final String MAIN_BRIGHT = "MAIN_BRIGHT";
    public static void ONSaveMain_Bright(Context context,int brightStep)
    {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putInt(MAIN_BRIGHT, brightStep);
        prefs.commit();
    }

    public static Integer getSaveMain_Bright(Context context)
    {
        // Yields step 2 when no brightness step has been saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(UTILConfig.MAIN_BRIGHT, 2);
    }

}
