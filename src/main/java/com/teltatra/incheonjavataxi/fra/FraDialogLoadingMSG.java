package com.teltatra.incheonjavataxi.fra;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.teltatra.incheonjavataxi.R;

/**
 * Spinner dialog with a message line; its owner closes it.
 */
public class FraDialogLoadingMSG extends DialogFragment {

    public static final String PARAM_MESSAGE = "message";

    public static FraDialogLoadingMSG newInstance(String message) {
        FraDialogLoadingMSG f = new FraDialogLoadingMSG();
        Bundle args = new Bundle();
        args.putString(PARAM_MESSAGE, message);
        f.setArguments(args);
        f.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        f.setCancelable(false);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_loading_msg, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            ((TextView) view.findViewById(R.id.textLoadingMessage)).setText(getArguments().getString(PARAM_MESSAGE));
        }
    }
}
