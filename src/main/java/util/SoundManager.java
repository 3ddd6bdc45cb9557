/*
 * Plays short sounds from app resources through one SoundPool on the ring stream, scaled to the
 * current ring volume. initSounds must run first, because it creates the pool, the index-to-sample
 * map and the AudioManager that every other method uses. addSound maps caller-chosen indexes to
 * loaded samples, and playSound and playLoopedSound look them up. free releases the pool and drops
 * the pool and AudioManager references, so any later call needs initSounds again.
 */
package util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundManager {

    private static SoundManager m_instance;
    /**
     * Set only by getSoundDevice. It is true when Bluetooth A2DP audio or a wired headset was
     * active at that call.
     */
    public boolean isHDev;
    private int ringerMode;
    private SoundPool mSoundPool;
    private AudioManager mAudioManager;
    private Context mContext;
    private HashMap<Integer, Integer> mSoundPoolMap;
    private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener;

    private static SoundManager getInstance() {
        if (m_instance == null)
            m_instance = new SoundManager();
        return m_instance;
    }

    public void initSounds(Context theContext) {
        mContext = theContext;
        // At most 10 streams can play at once from this pool.
        mSoundPool = new SoundPool(10, AudioManager.STREAM_RING, 0);
        mSoundPoolMap = new HashMap<Integer, Integer>();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public void getSoundDevice() {
        ringerMode = mAudioManager.getRingerMode();

        if (mAudioManager.isBluetoothA2dpOn() || mAudioManager.isWiredHeadsetOn()) {
            isHDev = true;
        } else {
            isHDev = false;
        }
    }

    public void addSound(int index, int SoundID) {
        // load decodes in the background while the sample ID is stored at once. A play issued
        // right after may therefore find the sample not ready.
        int sampleId = mSoundPool.load(mContext, SoundID, 1);
        mSoundPoolMap.put(index, sampleId);
    }

    public synchronized void playSound(int index) {
        float streamVolumeCurrent = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
        float streamVolumeMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);

        // SoundPool takes 0..1: the ring volume step over its maximum, with a floor of step 3, so
        // the sound still plays when the ring volume is 0 or 1.
        float volume = streamVolumeCurrent / streamVolumeMax;
        if(streamVolumeCurrent < 3.0F) volume = 3.0F / streamVolumeMax;

        // Worked example: with a ring maximum of 7, current 5 gives 5/7 ≈ 0.71, and current 1 is
        // raised to 3/7 ≈ 0.43. An index never passed to addSound makes get return null, which
        // fails when it is unboxed.
        mSoundPool.play(mSoundPoolMap.get(index), volume, volume, 1, 0 , 1f);
    }

    public void playLoopedSound(int index) {
        float streamVolumeCurrent = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
        float streamVolumeMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);

        float volume = streamVolumeCurrent / streamVolumeMax;

        // Loop count -1 repeats forever, and the returned stream ID is dropped, so within this
        // class only free stops the loop. This method has no volume floor, so a ring volume of 0
        // plays silently.
        mSoundPool.play(mSoundPoolMap.get(index), volume, volume, 1, -1,
                1.0f);

    }

    public void free() {
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
        if (mAudioManager != null) {
            mAudioManager = null;
        }

    }

}
