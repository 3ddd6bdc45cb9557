/*
 * Consent gate before sign-up. The next button reads the three check boxes from the current view
 * and shows a short toast if any is unchecked. Otherwise it pushes FragmentWebLink with the
 * sign-up page's URL and title into the activity's container. Packets that arrive meanwhile are
 * only logged.
 */
package com.teltatra.incheonjavataxi.fra;

import android.log.Log;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import com.teltatra.incheonjavataxi.R;
import com.teltatra.incheonjavataxi.item.LINKURL;

/**
 * Consent screen shown when the login reply lacks one of the three consents (location use,
 * private information use, service terms). With all three checked it opens the sign-up page;
 * nothing is sent to the server from here.
 */
public class FragmentSignUp extends FragmentRoot implements View.OnClickListener {

    public FragmentSignUp() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_signup, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.buttonSignUpNext).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Taps from any other view are ignored.
        if (v.getId() != R.id.buttonSignUpNext) return;
        // The && chain stops at the first unchecked box; all three must be ticked to continue.
        boolean allChecked = ((CheckBox) getView().findViewById(R.id.checkBoxAgreeLocation)).isChecked()
                && ((CheckBox) getView().findViewById(R.id.checkBoxAgreePrivateInfo)).isChecked()
                && ((CheckBox) getView().findViewById(R.id.checkBoxAgreeService)).isChecked();
        Log.log(getClass(), "sign up all checked " + allChecked);
        if (!allChecked) {
            Toast.makeText(getActivity(), R.string.screens_signup_need_all, Toast.LENGTH_SHORT).show();
            return;
        }
        // add, not replace, keeps this screen under the web page, and the back-stack entry lets
        // back return here with the boxes as they were. Plain commit throws IllegalStateException
        // if the activity state is already saved.
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.container, FragmentWebLink.newInstance(LINKURL.SIGNUPpage.getUrl(), LINKURL.SIGNUPpage.getTitle()),
                        FragmentWebLink.class.getName())
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void APPOnReceivePacket(byte cmd, byte[] data, String json) {
        Log.log(getClass(), "APPOnReceivePacket " + cmd);
    }
}
