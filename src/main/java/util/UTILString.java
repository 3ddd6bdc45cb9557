/*
 * Turns bytes into display text and back for the app: EUC-KR packet fields with their padding
 * removed, timestamps for the call log, the phone's own number, and TextView text with a phrase
 * coloured. The two decoders share trimPadding and differ only in where a field ends.
 */
package util;

import android.content.Context;
import android.log.Log;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Text helpers: EUC-KR packet text, call-log dates, the device number and coloured phrases.
 */
public class UTILString {

    /**
     * Looked up once; Charset.forName throws if the platform lacks EUC-KR, which would fail class
     * initialisation.
     */
    private static final Charset EUC_KR = Charset.forName("EUC-KR");

    /**
     * Decodes EUC-KR packet text and trims NUL and space padding at both ends. null gives "".
     */
    public static String getStringEUCKR(byte[] data) {
        if (data == null) return "";
        // The whole array is decoded, so a NUL inside the text survives and only padding at the
        // ends goes, e.g. bytes "AB\0CD\0\0" give "AB\0CD".
        return trimPadding(new String(data, EUC_KR));
    }

    /**
     * Decodes an EUC-KR text field of the order packets (0x67/0x68/0x69, 0xB7, 0xB8). The field
     * ends at its first NUL; space padding is trimmed. null gives "".
     */
    public static String getStringEUCKx67x68x69(byte[] data) {
        if (data == null) return "";
        int len = 0;
        while (len < data.length && data[len] != 0) len++;
        // Counting up to the first zero byte drops whatever follows it, e.g. "AB\0CD" gives "AB".
        // With no zero byte the whole array is used, and an array starting with zero gives "".
        return trimPadding(new String(data, 0, len, EUC_KR));
    }

    // 앞뒤의 NUL, 공백 제거
    private static String trimPadding(String s) {
        int start = 0;
        int end = s.length();
        while (start < end && (s.charAt(start) == '\0' || Character.isWhitespace(s.charAt(start)))) start++;
        while (end > start && (s.charAt(end - 1) == '\0' || Character.isWhitespace(s.charAt(end - 1)))) end--;
        // start and end are checked against each other, so an all-padding string gives "" rather
        // than failing, e.g. " \0abc \0" gives "abc".
        return s.substring(start, end);
    }

    /**
     * Formats epoch milliseconds as yyyy:MM:dd-HH:mm:ss (the call log compares these strings).
     */
    public static String getStringDateTime(long time) {
        // Every field is zero-padded and fixed-width, so comparing two of these strings orders
        // them by time within the default time zone. A new formatter on each call avoids sharing
        // SimpleDateFormat, which is not thread-safe.
        return new SimpleDateFormat("yyyy:MM:dd-HH:mm:ss", Locale.KOREA).format(new Date(time));
    }

    /**
     * The device's line-1 number, or "" when there is none or the permission is missing.
     */
    public static String getDeviceCDMANumber(Context context) {
        String number = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) number = tm.getLine1Number();
        } catch (SecurityException e) {
            Log.log(UTILString.class, "getDeviceCDMANumber " + e.getMessage());
        }
        return number == null ? "" : number;
    }

    /**
     * Shows the string resId in tv with every occurrence of phrase in the given colour.
     */
    public static void doUpdateTextColorSpanner(TextView tv, int resId, String phrase, int color) {
        String text = tv.getContext().getString(resId);
        SpannableString span = new SpannableString(text);
        if (phrase != null && phrase.length() > 0) {
            int idx = text.indexOf(phrase);
            while (idx >= 0) {
                span.setSpan(new ForegroundColorSpan(color), idx, idx + phrase.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The search resumes after the end of each match, so matches never overlap: in
                // "aaa" the phrase "aa" colours only the first two characters. Each match gets its
                // own span object.
                idx = text.indexOf(phrase, idx + phrase.length());
            }
        }
        tv.setText(span);
    }
}
