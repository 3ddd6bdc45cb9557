/*
 * Shows a translucent dialog with a spinning image and closes it when the rotation animation ends.
 * showDialogProgress removes any earlier instance under the tag FraLoginLoading and shows a new
 * one built by newInstance, which retains the instance and stores the byte argument. onCreate
 * reads that byte into cmdOrder, and onActivityCreated starts the animation whose end callback
 * dismisses the dialog.
 */
package com.teltatra.incheonjavataxi.fra;

import android.log.Log;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.teltatra.incheonjavataxi.R;

import util.Logging;

public class FraLoginLoading extends DialogFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener, Animation.AnimationListener {

    /**
     * Bundle key for the byte passed to newInstance.
     */
    public static final String PARAM = "calldataparam";

    byte cmdOrder;

    public static FraLoginLoading newInstance(byte arg) {

        FraLoginLoading f = new FraLoginLoading();
        // Keeps the same fragment instance across activity recreation.
        f.setRetainInstance(true);
        Bundle args = new Bundle();
        args.putByte(PARAM, arg);
        f.setArguments(args);
        f.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.ln(android.util.Log.DEBUG, "FraLoginLoading", "!!!!!!!!!!!! FraLoginLoading onCreate()  !!!!!!!!!!!!!");
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            try {
                // getByte gives 0 when the key is missing; an exception is logged and leaves
                // cmdOrder at 0.
                cmdOrder = getArguments().getByte(PARAM);

            } catch (Exception e) {
                Logging.TraceLog(this.getClass(), "Except " + e.getMessage());
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.ln(android.util.Log.DEBUG, "FraLoginLoading", "!!!!!!!!!!!! FraLoginLoading onDestroy()  !!!!!!!!!!!!!");
        super.onDestroy();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_dialog_loading, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ImageView imageLoading = (ImageView) getView().findViewById(R.id.imageLoading);

        Animation rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
        // Holds the image at its final angle once the animation stops.
        rotateAnimation.setFillAfter(true);
        // Each run lasts 5000 ms and restarts, and onAnimationEnd dismisses once all
        // runs finish.
        rotateAnimation.setDuration(5000);
        rotateAnimation.setAnimationListener(this);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        imageLoading.setAnimation(rotateAnimation);
        imageLoading.startAnimation(rotateAnimation);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Removing the old dialog and showing the new one share one transaction, so a repeated call
     * replaces the dialog rather than stacking a second one.
     */
    public static void showDialogProgress(FragmentManager fm, byte dialogType) {
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("FraLoginLoading");
        if (prev != null) {
            ft.remove(prev);
        }

        // Create and show the dialog.
        final FraLoginLoading newFragment = FraLoginLoading.newInstance(dialogType);
        newFragment.show(ft, "FraLoginLoading");

    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The end can come at any time, so dismissAllowingStateLoss is used, which does not throw
        // after the activity state has been saved.
        dismissAllowingStateLoss();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }
}
