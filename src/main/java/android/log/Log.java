/*
 * Static pass-throughs to android.util.Log, so callers pick a level by method name and may tag by
 * Class instead of a string. Each call is forwarded unchanged, with no filtering or formatting of
 * its own, and the Class overloads take the tag from getSimpleName on every call.
 */
package android.log;

/**
 * Project logger. Every call is handed to the platform logger (android.util.Log); a Class tag
 * becomes its simple name.
 */
public class Log {

    public static void d(Class<?> cls, String msg) {
        android.util.Log.d(cls.getSimpleName(), msg);
    }

    public static void log(Class<?> cls, String msg) {
        android.util.Log.d(cls.getSimpleName(), msg);
    }

    public static void log(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(Class<?> cls, String msg) {
        android.util.Log.i(cls.getSimpleName(), msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(Class<?> cls, String msg) {
        android.util.Log.w(cls.getSimpleName(), msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    /**
     * prio is an android.util.Log priority (2 = VERBOSE, 3 = DEBUG, ...).
     */
    public static void iNum(int prio, String tag, String msg) {
        android.util.Log.println(prio, tag, msg);
    }

    /**
     * Same output as iNum: println writes msg under tag at the given numeric priority.
     */
    public static void ln(int prio, String tag, String msg) {
        android.util.Log.println(prio, tag, msg);
    }
}
