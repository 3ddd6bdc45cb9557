/*
 * Rating dialog used after drop-off. newInstance stores the order JSON as an argument and makes
 * the dialog non-cancelable. onViewCreated wires the three rating buttons to onClick, which maps
 * the tapped id to a choice word, writes it to both logs together with the stored order JSON, and
 * closes. Packets are ignored, and FragmentDRoot's dismiss hook forwards the null result command.
 */
package com.teltatra.incheonjavataxi.fra;

import android.log.Log;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.teltatra.incheonjavataxi.R;
import com.teltatra.incheonjavataxi.item.ENUICallCmd;

import util.Logging;

/**
 * 하차 후 승객 평가 (좋음 / 보통 / 나쁨). The choice is only logged; any choice closes the dialog
 * with no result command.
 */
public class FraDialogReputaion extends FragmentDRoot implements View.OnClickListener {

    public static final String PARAM_CMD = "paramcommand";

    public static FraDialogReputaion newInstance(String orderJson) {
        FraDialogReputaion fragment = new FraDialogReputaion();
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // Non-cancelable, so back or a tap outside cannot close it; only one of the three buttons
        // ends the dialog.
        fragment.setCancelable(false);

        Bundle bundle = new Bundle();
        bundle.putString(PARAM_CMD, orderJson);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_reputation, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.buttonReputationGood).setOnClickListener(this);
        view.findViewById(R.id.buttonReputationNormal).setOnClickListener(this);
        view.findViewById(R.id.buttonReputationBad).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String choice;
        switch (v.getId()) {
            case R.id.buttonReputationGood:
                choice = "good";
                break;
            case R.id.buttonReputationNormal:
                choice = "normal";
                break;
            case R.id.buttonReputationBad:
                choice = "bad";
                break;
            // Any other view id returns before logging or dismissing, so the dialog stays open.
            default:
                return;
        }
        // Null when the fragment was created without arguments instead of through newInstance; the
        // log then shows "order null".
        String orderJson = getArguments() != null ? getArguments().getString(PARAM_CMD) : null;
        Logging.TraceLog(getClass(), "승객 평가 " + choice);
        Log.log(getClass(), "승객 평가 " + choice + " order " + orderJson);
        // State loss is allowed so the dialog still closes if the activity has already saved its
        // state.
        dismissAllowingStateLoss();
    }

    @Override
    public void APPOnReceivePacket(byte command, byte[] packetBuffer, String jsonString) {
    }

    @Override
    public ENUICallCmd getDialogDissmissActionCmd() {
        // FragmentDRoot.onDismiss hands this null to EVTOnDismiss, so the listener learns only
        // that the dialog closed.
        return null;
    }
}
