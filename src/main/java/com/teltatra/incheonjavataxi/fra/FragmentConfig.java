/*
 * Settings screen with three check boxes, each stored as a boolean under its own key. onCreate
 * opens the preference file into static fields. onActivityCreated binds the views, colors a phrase
 * in three descriptions red, sets each box from its stored value and shows the app version.
 * onCheckedChanged writes each toggle at once. The static getters read the same static field, so
 * they work only after some instance's onCreate has run.
 */
package com.teltatra.incheonjavataxi.fra;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.teltatra.incheonjavataxi.MyApplication;
import com.teltatra.incheonjavataxi.R;
import com.teltatra.incheonjavataxi.util.UI;

import util.UTILString;

/**
 * Settings screen; the check box states are stored in the app's default shared preferences.
 */
public class FragmentConfig extends FragmentRoot implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * Static, so one reference is shared by every instance and by the static getters; each
     * onCreate replaces it.
     */
    private static SharedPreferences preference;
    private static SharedPreferences.Editor editor;
    public FragmentConfig() {
// Required empty public constructor
    }

    /**
     * Creates a new instance of this fragment with the given argument.
     *
     * @param param1 Parameter 1.
     * @return A new instance of fragment FragmentConfig.
     */
    public static FragmentConfig newInstance(String param1) {
        FragmentConfig fragment = new FragmentConfig();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // Rebuilds the layout inside the existing root and reruns onActivityCreated. Each box is
        // then set again from stored preferences; nothing is lost because every toggle was already
        // committed.
        super.onConfigurationChanged(config);

        ViewGroup vg = (ViewGroup) getView();
        vg.removeAllViewsInLayout();
        vg.addView(onCreateView(getActivity().getLayoutInflater(), vg, null));
        onActivityCreated(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            // newInstance puts only ARG_PARAM1, so this yields null for instances built through
            // it.
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Opened in private mode; the editor created here is reused for every later write.
        preference = getContext().getSharedPreferences(getContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
        editor = preference.edit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
// Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_config, container, false);
    }

    // 모두 그리기가 완료했을때에 처리
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        UI.bindTypePaceArray(getView()
                , R.id.textViewTitle
                , R.id.buttonPopClose
                , R.id.textCall_BackKey
                , R.id.textConfigCall_BackKey
                , R.id.textCall_Large
                , R.id.textConfigCall_LargeDesc
                , R.id.textCallPush
                , R.id.textCallPushDesc
                , R.id.buttonConfigSave
                , R.id.textConfigVersion
        );
        // Both buttons report to onClick, which has a case only for the close button.
        UI.bindIdsOnClickEvent(getView()
                , this
                , R.id.buttonPopClose
                , R.id.buttonConfigSave
        );
        UI.bindText(getView(), R.id.textViewTitle, getString(R.string.text_title_system_config));

        UI.bindIdsCheckedClickEvent(getView(), this
                , R.id.checkBoxCall_Large
                , R.id.checkBoxCall_BackKey
                , R.id.checkBoxCallPush
        );
        // Each call colors the given phrase red inside the named string resource and shows the
        // result in that description view.
        doUpdateRedSpanner((TextView) getView().findViewById(R.id.textConfigCall_LargeDesc), R.string.text_system_call_large_desc, "주소 영역");
        doUpdateRedSpanner((TextView) getView().findViewById(R.id.textConfigCall_BackKey), R.string.text_system_call_backkey_desc, "운행 종료");
        doUpdateRedSpanner((TextView) getView().findViewById(R.id.textCallPushDesc), R.string.text_system_call_push_desc, "자동");
        // 확대지도 표기
        CheckBox largeMap = (CheckBox) getView().findViewById(R.id.checkBoxCall_Large);
        CheckBox backKey = (CheckBox) getView().findViewById(R.id.checkBoxCall_BackKey);
        CheckBox checkBoxCallPush = (CheckBox) getView().findViewById(R.id.checkBoxCallPush);

        // Boxes start from stored values and default to checked when a key has never been written.
        largeMap.setChecked(OnConfigCheckBoxLarge(getActivity()));
        backKey.setChecked(OnConfigCheckBack_Key(getActivity()));
        checkBoxCallPush.setChecked(OnConfigCheckCallPush(getActivity()));
        // 버젼
        UI.bindText(getView(), R.id.textConfigVersion, String.format("VER %s", MyApplication.getAppVersionName(getContext())));
    }

    /**
     * Passes the arguments through with the highlight color fixed to red.
     */
    private void doUpdateRedSpanner(TextView textView, int idString, String phrase) {
        UTILString.doUpdateTextColorSpanner(textView, idString, phrase, Color.RED);
    }
    /**
     * Dereferences the static preference field set in onCreate, so calling it before any instance
     * is created throws; a key never written yields true.
     */
    static public boolean OnConfigCheckBoxLarge(Context context) {
        return preference.getBoolean("checkBoxCall_Large", true);
    }

    /**
     * The key checkBack_Key is the one onCheckedChanged writes for the checkBoxCall_BackKey box.
     */
    static public boolean OnConfigCheckBack_Key(Context context) {
        return preference.getBoolean("checkBack_Key", true);
    }

    static public boolean OnConfigCheckCallPush(Context context) {
        return preference.getBoolean("CheckCallPush", true);
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each case writes the key its matching getter reads and commits synchronously, so the
        // value is stored before the handler returns; ids without a case are ignored.
        switch (buttonView.getId()) {
            case R.id.checkBoxCall_Large://　확대지도 표기
                editor.putBoolean("checkBoxCall_Large", isChecked);
                editor.commit();
                break;
            case R.id.checkBoxCall_BackKey:
                editor.putBoolean("checkBack_Key", isChecked);
                editor.commit();
                break;
            case R.id.checkBoxCallPush:
                editor.putBoolean("CheckCallPush", isChecked);
                editor.commit();
                break;
        }
    }
    @Override
    public void onClick(View v) {
        // Only the close button acts here; the toggles were already saved by onCheckedChanged.
        switch (v.getId()) {
            case R.id.buttonPopClose:
                getActivity().onBackPressed();
                break;
        }
    }
    @Override
    public void APPOnReceivePacket(byte command, byte[] packetBuffer, String jsonString) {
    }
    @Override
    public void APPOnHandlerEvent(Message msg) {
    }
}
