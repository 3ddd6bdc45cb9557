/*
 * Splash screen. Once the activity is created, it posts a delayed task on the base class's
 * main-looper handler, and that task swaps the login screen into R.id.container. The task is
 * removed before each post and again in onDestroy, so at most one is pending and none runs after
 * the fragment is destroyed.
 */
package com.teltatra.incheonjavataxi.fra;

import android.log.Log;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltatra.incheonjavataxi.R;

import util.Logging;

/**
 * First screen of ActivityIntro: the app name for a moment, then the login screen.
 */
public class FragmentIntro extends FragmentRoot {

    /**
     * Milliseconds, so the splash stays for one second.
     */
    private static final long INTRO_DELAY = 1000;

    /**
     * Replaces this screen with the login screen, unless the screen is already gone.
     */
    private final Runnable mRunnableLogin = new Runnable() {
        @Override
        public void run() {
            // Skips the swap when the fragment is no longer attached, since getActivity() would
            // then be null.
            if (!isAdded() || getActivity() == null) return;
            try {
                // The class name is used as the tag so the login screen can be found by it in the
                // activity's manager.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, FragmentLogin.newInstance(), FragmentLogin.class.getName())
                        .commitAllowingStateLoss();
            } catch (Exception e) {
                // A failed transaction is only logged, and the splash screen stays.
                Logging.TraceLog(getClass(), "intro to login Except " + e.getMessage());
            }
        }
    };

    public FragmentIntro() {
    }

    public static FragmentIntro newInstance() {
        return new FragmentIntro();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_intro, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Removing first means a second onActivityCreated call does not leave two pending swaps.
        getmHandler().removeCallbacks(mRunnableLogin);
        getmHandler().postDelayed(mRunnableLogin, INTRO_DELAY);
    }

    @Override
    public void onDestroy() {
        getmHandler().removeCallbacks(mRunnableLogin);
        super.onDestroy();
    }

    @Override
    public void APPOnReceivePacket(byte cmd, byte[] data, String json) {
        Log.log(getClass(), "APPOnReceivePacket " + cmd);
    }
}
