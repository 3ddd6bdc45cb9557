/*
 * Shows a dialog fragment whose title and body come from the arguments Bundle set in newInstance.
 * The texts are read back in onViewCreated, and the single button dismisses the dialog. Keeping
 * them in arguments rather than fields lets the fragment framework restore them when it recreates
 * the dialog.
 */
package com.teltatra.incheonjavataxi.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.teltatra.incheonjavataxi.R;

/**
 * Notice / patch-notes popup: a title, a body and an OK button that closes it.
 */
public class FraDialogFirst extends DialogFragment implements View.OnClickListener {

    public static final String PARAM_TITLE = "title";
    public static final String PARAM_BODY = "body";

    public static FraDialogFirst newInstance(String title, String body) {
        FraDialogFirst f = new FraDialogFirst();
        Bundle args = new Bundle();
        args.putString(PARAM_TITLE, title);
        args.putString(PARAM_BODY, body);
        f.setArguments(args);
        // Theme 0 keeps the default dialog theme. STYLE_NO_TITLE removes the window's own title,
        // since the layout carries textFirstTitle.
        f.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_first, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without arguments, as with a fragment made by the bare constructor, the layout's own
        // texts stay.
        if (getArguments() != null) {
            ((TextView) view.findViewById(R.id.textFirstTitle)).setText(getArguments().getString(PARAM_TITLE));
            ((TextView) view.findViewById(R.id.textFirstBody)).setText(getArguments().getString(PARAM_BODY));
        }
        view.findViewById(R.id.buttonFirstOk).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // dismissAllowingStateLoss still closes the dialog when the click comes after the activity
        // saved its state, where dismiss would throw.
        dismissAllowingStateLoss();
    }
}
