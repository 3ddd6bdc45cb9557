/*
 * Customer-centre container. It inflates a layout holding R.id.fragment_cus_root and, only on a
 * fresh start, commits FragmentCusCenter into it through the child fragment manager. Received
 * packets are only logged.
 */
package com.teltatra.incheonjavataxi.fra;

import android.log.Log;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltatra.incheonjavataxi.R;

/**
 * Hosts the customer-centre screens as children in R.id.fragment_cus_root, starting with
 * FragmentCusCenter; the children move between each other through this child manager.
 */
public class FragmentCusRoot extends FragmentRoot {

    public FragmentCusRoot() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cus_root, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On recreation the child fragment manager restores the existing child.
        if (savedInstanceState == null) {
            // commitAllowingStateLoss does not throw if the activity's state has already been
            // saved.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment_cus_root, FragmentCusCenter.newInstance(null))
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void APPOnReceivePacket(byte cmd, byte[] data, String message) {
        // The byte is concatenated as a signed decimal, so 0xB8 logs as -72.
        Log.log(getClass(), "APPOnReceivePacket " + cmd);
    }
}
