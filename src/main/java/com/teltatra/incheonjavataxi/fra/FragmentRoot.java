/*
 * Base class for the app's screens. Between onAttach and onDetach it keeps the host as interaction
 * listener. It derives the packet sender and the side-menu host from getActivity() on every call,
 * so each is null when the host lacks that role. Its handler is bound to the main looper and
 * routes every message to APPOnHandlerEvent, which, like the back hook, does nothing here.
 * doTAXIRequestAllo swaps the whole activity container for the map screen.
 */
package com.teltatra.incheonjavataxi.fra;

import android.content.Context;
import android.log.Log;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.teltatra.incheonjavataxi.ActivityRoot;
import com.teltatra.incheonjavataxi.R;
import com.brivaza.aidl.OnRemoteServiceListener;

/**
 * Base of the screen fragments. Gives them the host activity as listener and as service sender,
 * a main-looper handler that delivers to APPOnHandlerEvent, and default hooks.
 */
public abstract class FragmentRoot extends FragmentAbs {

    /**
     * Set only while attached; callers must handle null.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Created with the fragment; every message it handles goes to this fragment's
     * APPOnHandlerEvent.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The default handleMessage does nothing, so every message ends up in the subclass
            // hook on the main thread.
            super.handleMessage(msg);
            APPOnHandlerEvent(msg);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves mListener null.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * The host activity, set in onAttach; null before attach and after detach.
     */
    public OnFragmentInteractionListener getmListener() {
        return mListener;
    }

    /**
     * The host activity as packet sender, or null when it is not one (or the fragment is detached).
     */
    public OnRemoteServiceListener getRemoteServiceListener() {
        if (getActivity() instanceof OnRemoteServiceListener) {
            return (OnRemoteServiceListener) getActivity();
        }
        return null;
    }

    /**
     * Tasks posted here, as FragmentIntro does, must be removed by the subclass; nothing in this
     * class clears the handler.
     */
    public Handler getmHandler() {
        return mHandler;
    }

    /**
     * The host activity as side-menu host, or null when it has no side menu.
     */
    public NavigationDrawerFragment.NavigationDrawerCallbacks getNavigationDrawerCallbacks() {
        if (getActivity() instanceof NavigationDrawerFragment.NavigationDrawerCallbacks) {
            return (NavigationDrawerFragment.NavigationDrawerCallbacks) getActivity();
        }
        return null;
    }

    /**
     * Colour resource id to ARGB value.
     */
    public int getColor(int colorResId) {
        // requireContext throws IllegalStateException when the fragment is not attached, so call
        // this only while attached.
        return ContextCompat.getColor(requireContext(), colorResId);
    }

    /**
     * Asks the host activity whether the side menu may open on the current screen, and locks or
     * unlocks its drawer accordingly.
     */
    public void isCanSideMenuOpen() {
        // Hosts other than ActivityRoot leave the drawer unchanged.
        if (getActivity() instanceof ActivityRoot) {
            boolean canOpen = ((ActivityRoot) getActivity()).isCanSideMenuOpen();
            Log.log(getClass(), "isCanSideMenuOpen " + canOpen);
            View drawer = getActivity().findViewById(R.id.drawer_layout);
            // In an activity without a DrawerLayout under this id, nothing changes.
            if (drawer instanceof DrawerLayout) {
                ((DrawerLayout) drawer).setDrawerLockMode(canOpen ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }
    }

    /**
     * Moves to the in-call screen with the given 0xB8 order JSON.
     */
    public void doTAXIRequestAllo(String json) {
        Log.log(getClass(), "doTAXIRequestAllo " + json);
        FragmentActivity activity = getActivity();
        // Without an activity there is no container to swap, so the call is dropped after logging.
        if (activity == null) {
            return;
        }
        // replace removes whatever screen is in R.id.container and adds no back-stack entry.
        // commitAllowingStateLoss lets a packet-triggered move go through even after state is
        // saved.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, FragmentKtMap.newInstance(json), FragmentKtMap.class.getName())
                .commitAllowingStateLoss();
    }

    @Override
    public void APPOnHandlerEvent(Message msg) {
    }

    @Override
    public boolean APPOnBackPressed() {
        return false;
    }

    /**
     * Connection state JSON from the service; only logged here.
     */
    @Override
    public void APPAlertUISate(String debugString) {
        Log.log(getClass(), "APPAlertUISate " + debugString);
    }
}
