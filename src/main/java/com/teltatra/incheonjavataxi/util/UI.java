/*
 * Finds views under a root view or an activity and applies text, visibility, listeners, underline
 * or the typeface to them. It also builds toasts and a custom two-button dialog from the app's
 * layouts. The bind helpers share one pattern: look the view up, check its type, and act only when
 * both succeed, so screens can pass ids a layout lacks. The toast and dialog helpers instead cast
 * the views of their own layouts directly and expect those ids to be present.
 */
package com.teltatra.incheonjavataxi.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.teltatra.incheonjavataxi.R;

/**
 * Static view helpers of the screens: texts, visibility, click listeners and the app typeface on
 * views looked up by id, plus toasts and the two-button alert dialog. Every bind* does nothing for
 * a null root or for an id that is absent (or not of the needed view type) in that root.
 */
public class UI {

    /** The app typeface. No font file ships with the app, so it is the system default. */
    private static final Typeface APP_TYPEFACE = Typeface.DEFAULT;

    private static View find(View root, int id) {
        // Lookup that tolerates a null root, used by the single-id helpers; the array helpers
        // check root themselves.
        return root == null ? null : root.findViewById(id);
    }

    /** Sets the click listener on every view of ids found in root. */
    public static void bindIdsOnClickEvent(View root, View.OnClickListener listener, int... ids) {
        // A null ids array, possible only when a caller passes null explicitly to the varargs,
        // returns at once; an empty array does nothing.
        if (root == null || ids == null) return;
        for (int id : ids) {
            View v = root.findViewById(id);
            if (v != null) v.setOnClickListener(listener);
        }
    }

    /** Sets the checked-change listener on every CompoundButton (CheckBox ...) of ids found in root. */
    public static void bindIdsCheckedClickEvent(View root, CompoundButton.OnCheckedChangeListener listener, int... ids) {
        if (root == null || ids == null) return;
        for (int id : ids) {
            View v = root.findViewById(id);
            // The instanceof test skips ids that name a plain View, so a wrong id is ignored
            // rather than cast.
            if (v instanceof CompoundButton) ((CompoundButton) v).setOnCheckedChangeListener(listener);
        }
    }

    /** Applies the app typeface to every TextView (Button, EditText ...) of ids found in root. */
    public static void bindTypePaceArray(View root, int... ids) {
        if (root == null || ids == null) return;
        for (int id : ids) {
            View v = root.findViewById(id);
            if (v instanceof TextView) ((TextView) v).setTypeface(APP_TYPEFACE);
        }
    }

    public static void bindOnClickEvent(View root, int id, View.OnClickListener listener) {
        View v = find(root, id);
        if (v != null) v.setOnClickListener(listener);
    }

    /** Sets the text of the TextView (Button, EditText ...) id in root; returns it, or null if there is none. */
    public static TextView bindText(View root, int id, CharSequence text) {
        View v = find(root, id);
        // instanceof also rejects null, so a missing root, a missing id and a non-TextView all end
        // here with null.
        if (!(v instanceof TextView)) return null;
        TextView textView = (TextView) v;
        textView.setText(text);
        return textView;
    }

    /** Same as {@link #bindText(View, int, CharSequence)} with the view looked up in the activity. */
    public static TextView bindText(Activity activity, int id, CharSequence text) {
        if (activity == null) return null;
        View v = activity.findViewById(id);
        if (!(v instanceof TextView)) return null;
        TextView textView = (TextView) v;
        textView.setText(text);
        return textView;
    }

    /** Sets the text of a Button or TextView id in root. */
    public static void bindButtonText(View root, int id, String text) {
        // The returned TextView is dropped; callers that need it use bindText.
        bindText(root, id, text);
    }

    /** Sets the visibility (View.VISIBLE / INVISIBLE / GONE) of id in root; returns the view or null. */
    public static View bindViewVisibility(View root, int id, int visibility) {
        View v = find(root, id);
        if (v != null) v.setVisibility(visibility);
        // The view is returned even when it is not a TextView; null means the root or the id is
        // missing.
        return v;
    }

    /** Underlines the text of the TextView id in root. */
    public static void bindTextViewUnderLine(View root, int id) {
        View v = find(root, id);
        if (v instanceof TextView) {
            TextView textView = (TextView) v;
            // OR-ing keeps flags already set, such as anti-aliasing or strike-through, and calling
            // this twice gives the same result.
            textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
    }

    /** Short plain toast. */
    public static void toast(Context context, String message) {
        // Uses Toast.makeText's own layout, so unlike showToast there is no title line.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** Short toast in the titled toast layout, without a title. */
    public static void showToast(Context context, String message) {
        // A null title makes TextUtils.isEmpty true, so the title line is hidden.
        showToast(context, null, message, Toast.LENGTH_SHORT);
    }

    /**
     * Toast with a title line over the message (layout toast_title); an empty title hides the line.
     * duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    public static void showToast(Context context, String title, String message, int duration) {
        // Inflated without a parent because the toast owns the view. The layout must contain
        // textToastTitle and textToastMessage, which are cast without checks.
        View view = LayoutInflater.from(context).inflate(R.layout.toast_title, null);
        TextView textTitle = (TextView) view.findViewById(R.id.textToastTitle);
        if (TextUtils.isEmpty(title)) {
            // GONE rather than INVISIBLE, so the empty title takes no space above the message.
            textTitle.setVisibility(View.GONE);
        } else {
            textTitle.setText(title);
        }
        ((TextView) view.findViewById(R.id.textToastMessage)).setText(message);

        // A Toast built with new and setView shows the custom layout; title and message are set
        // before show.
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(duration);
        toast.show();
    }

    /**
     * Two-button alert with the default button texts ("취소" / "확인").
     * @param cancel run after the dialog is dismissed by the cancel button; may be null
     * @param ok     run after the dialog is dismissed by the OK button; may be null
     */
    public static void showAlert(Context context, String title, String message,
                                 View.OnClickListener cancel, View.OnClickListener ok) {
        // Null button texts leave the texts already in dialog_alert.
        showAlert(context, title, message, null, null, cancel, ok);
    }

    /**
     * Two-button alert (layout dialog_alert). An empty title hides the title line; a null button
     * text keeps the default text. Each button dismisses the dialog, then runs its listener.
     */
    public static void showAlert(Context context, String title, String message,
                                 String cancelText, String okText,
                                 final View.OnClickListener cancel, final View.OnClickListener ok) {
        final Dialog dialog = new Dialog(context);
        // The window title is removed before setContentView, since requestWindowFeature must come
        // before content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_alert);
        if (dialog.getWindow() != null) {
            // The transparent window background lets the layout's own shape show instead of the
            // default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView textTitle = (TextView) dialog.findViewById(R.id.textAlertTitle);
        if (TextUtils.isEmpty(title)) {
            textTitle.setVisibility(View.GONE);
        } else {
            textTitle.setText(title);
        }
        ((TextView) dialog.findViewById(R.id.textAlertMessage)).setText(message);

        TextView buttonCancel = (TextView) dialog.findViewById(R.id.buttonAlertCancel);
        TextView buttonOK = (TextView) dialog.findViewById(R.id.buttonAlertOK);
        if (cancelText != null) buttonCancel.setText(cancelText);
        if (okText != null) buttonOK.setText(okText);

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means the listener runs with the dialog already closing, so it
                // can open another dialog or screen.
                dialog.dismiss();
                if (cancel != null) cancel.onClick(v);
            }
        });
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (ok != null) ok.onClick(v);
            }
        });
        dialog.show();
    }
}
