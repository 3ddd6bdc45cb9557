/*
 * Keeps one static partial wake lock, created on first use from the application context.
 * acquireCpuWakeLock holds it for at most ten seconds, and releaseCpuLock can let it go early.
 */
package util;

import android.content.Context;
import android.os.PowerManager;

/**
 * CPU wake lock held while a pushed packet brings the app to the front. The lock times out by
 * itself, so a caller that never releases it does not keep the CPU awake.
 */
public class PushWakeLock {

    private static final long TIMEOUT_MS = 10 * 1000;

    private static PowerManager.WakeLock sCpuWakeLock;

    /**
     * Takes the partial wake lock, or renews its timeout when it is already held.
     */
    public static void acquireCpuWakeLock(Context context) {
        if (sCpuWakeLock == null) {
            PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            sCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "incheonjavataxi:PushWakeLock");
            // Without reference counting, repeated acquires need only one release, and each
            // acquire just restarts the ten-second timeout.
            sCpuWakeLock.setReferenceCounted(false);
        }
        sCpuWakeLock.acquire(TIMEOUT_MS);
    }

    public static void releaseCpuLock() {
        // Only a held lock is released, so calling this twice, or before any acquire, does
        // nothing.
        if (sCpuWakeLock != null && sCpuWakeLock.isHeld()) {
            sCpuWakeLock.release();
        }
    }
}
