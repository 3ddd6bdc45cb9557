/*
 * Gets the order as JSON in its arguments and decodes it only when the report button is pressed,
 * then builds a 0x35 packet and sends it through the remote service listener that FragmentDRoot
 * provides. The reason list is single-choice with the first row preselected; the chosen reason
 * goes only to the trace log, and the packet always carries code 5. mDismissCmd stays null until a
 * button closes the dialog, and the host reads it through getDialogDissmissActionCmd. When sending
 * fails, a toast shows and the dialog stays open, so the driver can try again or close.
 */
package com.teltatra.incheonjavataxi.fra;

import android.log.Log;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.teltatra.incheonjavataxi.R;
import com.teltatra.incheonjavataxi.item.ENUICallCmd;
import com.brivaza.aidl.OnRemoteServiceListener;
import com.brivaza.packet.PKCMD35;
import com.brivaza.packet.PRCMDB8;
import com.google.gson.Gson;

import util.Logging;

/**
 * 배차 취소 dialog of the in-call screen. "취소 보고" sends a 0x35 driver cancel (code 5) for the
 * order's allocindex and closes with CMD_CALL_CANCEL_REPORT; "닫기" closes with
 * CMD_CALL_CANCEL_CLOSE.
 */
public class FraDialogCallCancel extends FragmentDRoot implements View.OnClickListener {

    /**
     * Argument key for the order JSON, which is decoded as PRCMDB8.
     */
    public static final String PARAM_CMD = "paramcommand";
    /** 0x35 cancel code: cancelled by the driver. */
    static final int CANCEL_CODE_DRIVER = 5;

    /**
     * Stays null unless one of the two buttons closed the dialog, so the host can tell a button
     * close from any other way of closing.
     */
    private ENUICallCmd mDismissCmd = null;
    private ListView listCallCancelReason;

    public static FraDialogCallCancel newInstance(String orderJson) {
        FraDialogCallCancel fragment = new FraDialogCallCancel();
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        Bundle bundle = new Bundle();
        bundle.putString(PARAM_CMD, orderJson);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_call_cancel, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listCallCancelReason = (ListView) view.findViewById(R.id.listCallCancelReason);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.dlg_call_cancel_reasons));
        listCallCancelReason.setAdapter(adapter);
        listCallCancelReason.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Preselecting row 0 means a reason is checked from the start; doSendCancel still handles
        // a position of -1.
        listCallCancelReason.setItemChecked(0, true);

        view.findViewById(R.id.buttonCallCancelReport).setOnClickListener(this);
        view.findViewById(R.id.buttonCallCancelClose).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonCallCancelReport:
                if (doSendCancel()) {
                    // Set before the dismiss, so the command is in place when the host asks for it
                    // on close.
                    mDismissCmd = ENUICallCmd.CMD_CALL_CANCEL_REPORT;
                    dismissAllowingStateLoss();
                } else {
                    Toast.makeText(getActivity(), R.string.dlg_call_cancel_send_fail, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.buttonCallCancelClose:
                mDismissCmd = ENUICallCmd.CMD_CALL_CANCEL_CLOSE;
                dismissAllowingStateLoss();
                break;

            default:
                break;
        }
    }

    /**
     * Sends 0x35 for the order given at creation; false when the order cannot be read or the
     * packet could not be handed to the service.
     */
    private boolean doSendCancel() {
        try {
            // Any failure from here on (missing arguments, a null or empty JSON that makes Gson
            // return null and then throws, packet building) is caught below and returns false,
            // which shows the failure toast.
            String orderJson = getArguments().getString(PARAM_CMD);
            PRCMDB8 order = new Gson().fromJson(orderJson, PRCMDB8.class);
            int position = listCallCancelReason.getCheckedItemPosition();
            // Used only for the log line; the reason text is never put into the packet.
            Object reason = position >= 0 ? listCallCancelReason.getItemAtPosition(position) : null;
            Logging.TraceLog(getClass(), "[send35] allocindex " + order.getAllocindex() + " reason " + reason);

            PKCMD35 cmd35 = new PKCMD35();
            cmd35.setAllocindex(order.getAllocindex());
            cmd35.setCancelcode(CANCEL_CODE_DRIVER);
            byte[] dataPacket = cmd35.composePacketByOder(getActivity(), null);
            OnRemoteServiceListener sender = getRemoteServiceListener();
            // False both when no listener is available and when RemoteServiceDirectSend reports
            // that it did not take the packet.
            return sender != null && sender.RemoteServiceDirectSend(dataPacket);
        } catch (Exception e) {
            Log.log(getClass(), "배차 취소 보고 오류 " + e.getMessage());
            return false;
        }
    }

    @Override
    public void APPOnReceivePacket(byte command, byte[] packetBuffer, String jsonString) {
    }

    @Override
    public ENUICallCmd getDialogDissmissActionCmd() {
        return mDismissCmd;
    }
}
