/*
 * Edits one field of the driver profile (car number, car type or greeting) and sends all three to
 * the server. newInstance carries a JSON ItemProfile that supplies the title, the current text,
 * the maximum length and a type string. onActivityCreated fills the screen and stores the type on
 * the update button's tag. On click, executeUpdateInfo merges the typed value into the active
 * user's stored profile and posts it with Volley. A reply holding a profile is saved as the new
 * stored profile, and the screen is popped from the parent's child back stack.
 */
package com.teltatra.incheonjavataxi.fra;

import android.content.Context;
import android.log.Log;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltatra.incheonjavataxi.R;
import com.teltatra.incheonjavataxi.item.http.ItemHttpDriverInfo;
import com.teltatra.incheonjavataxi.item.http.ItemProfile;
import com.teltatra.incheonjavataxi.util.LocalEncrypter;
import com.teltatra.incheonjavataxi.util.MyVolley;
import com.teltatra.incheonjavataxi.util.UI;
import com.brivaza.dao.DAOUser;
import com.brivaza.dao.DatabaseHelper;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import util.Logging;
import util.UTILString;

public class FragmentMyInfoUpdate extends FragmentRoot implements View.OnClickListener {

    /**
     * Arguments key for the profile JSON, which onCreate parses as an ItemProfile.
     */
    public static final String PARAM = "userprofiledata";

    DAOUser mUser;

    /**
     * Describes the field being edited; it stays null when the argument JSON fails to parse.
     */
    ItemProfile itemProfile;


    public FragmentMyInfoUpdate() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment FragmentMyInfoUpdate.
     */
    public static FragmentMyInfoUpdate newInstance(String userProfileData) {
        FragmentMyInfoUpdate fragment = new FragmentMyInfoUpdate();
        Bundle args = new Bundle();
        args.putString(PARAM, userProfileData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String data = getArguments().getString(PARAM);
            Log.log(getClass(), "...param " + data);
            try {
                itemProfile = new Gson().fromJson(data, ItemProfile.class);
            } catch (Exception except) {
                Logging.TraceLog(getClass(), "onCreate Except " + except.getMessage());
            }
        }
    }

    @Override
    public void APPOnHandlerEvent(Message msg) {

    }

    @Override
    public void APPOnReceivePacket(byte cmd, byte[] data, String message) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_myprofile_update, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onClick returns early while this is null, so every button does nothing until an active
        // user is loaded.
        mUser = DAOUser.queryActivateUser(getActivity());

        UI.bindIdsOnClickEvent(getView(), this, R.id.buttonPopClose, R.id.buttonModGreeting, R.id.buttonBackMod,
                R.id.buttonModCarNum, R.id.buttonModCarType, R.id.buttonProfileUpdate, R.id.buttonCallPhone);

        UI.bindTypePaceArray(getView(), R.id.textViewTitle, R.id.buttonPopClose,
                R.id.textDriverName,
                R.id.textViewTitleNumber, R.id.editTextTitleNumber,
                R.id.textViewCarType, R.id.editTextViewCarType,
                R.id.editTextCarKind, R.id.textViewCarKind,
                R.id.textViewGreetEdit, R.id.textViewGreetTitle,
                R.id.buttonModGreeting, R.id.buttonBackMod,
                R.id.buttonModCarNum, R.id.buttonModCarType, R.id.buttonProfileUpdate,
                R.id.textTitleCallcenterGuide);

        UI.bindText(getView(), R.id.textViewTitle, getString(R.string.button_cus_myprofile));
        UI.bindText(getView(), R.id.textViewTitleModify, itemProfile.getTitle());
        UI.bindText(getView(), R.id.textViewTitleEdit, itemProfile.getUpdate());
        // The type string travels on the button's tag, so onClick knows which profile field the
        // typed text belongs to.
        getView().findViewById(R.id.buttonProfileUpdate).setTag(itemProfile.getType());

        EditText editText = getView().findViewById(R.id.textViewTitleEdit);
        if (editText != null) {
            // The length limit comes from the profile; with a value of 10, typing stops at 10
            // characters.
            final int LENGTH = itemProfile.getMaxEditLength();
            editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(LENGTH)});

            editText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, 0);
        }
    }

    @Override
    public void onClick(View v) {
        if (mUser == null) return;
        switch(v.getId()) {
            case R.id.buttonPopClose:
            case R.id.buttonBackMod:

                // The keyboard is hidden before popping, while the edit text is still attached and
                // has a window token.
                EditText editText = getView().findViewById(R.id.textViewTitleEdit);
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                // Returns to the previous child screen in the parent fragment, which needs this
                // fragment to be on the parent's child back stack.
                getParentFragment().getChildFragmentManager().popBackStack();
                break;
            case R.id.buttonProfileUpdate:
                String type = (String)getView().findViewById(R.id.buttonProfileUpdate).getTag();
                if (type == null) return;
                EditText edittext = getView().findViewById(R.id.textViewTitleEdit);
                String value = edittext.getText().toString();
                Logging.TraceLog(getClass(), "onClick buttonProfileUpdate value "+value);
                // Empty text sends nothing and leaves the screen open.
                if (value != null && !TextUtils.isEmpty(value)) {
                    executeUpdateInfo(type, value);
                }
                break;
        }
    }


    /**
     * Reads the stored profile JSON, copies the value into the one field named by type, and posts
     * all three fields together, so the fields that were not edited are sent with their stored
     * values.
     */
    private void executeUpdateInfo(String type, String value) {
        String url = "https://api.example/jvregdriverinfomod1";
        Logging.TraceLog(getClass(), "executeUpdateInfo tag="+type+", value="+value);
        String userProfileData = mUser.getUserProfileString();
        final ItemHttpDriverInfo itemHttpDriverInfo = new Gson().fromJson(userProfileData, ItemHttpDriverInfo.class);
        // With no stored profile, no request is sent.
        if (itemHttpDriverInfo == null || itemHttpDriverInfo.getProfile() == null) return;

        final ItemProfile itemProfile = itemHttpDriverInfo.getProfile();
        // Null fields become empty strings, so each value put into params is a string, never null.
        if (itemProfile.getDriverNumber() == null) itemProfile.setDriverNumber("");
        if (itemProfile.getDriverType() == null) itemProfile.setDriverType("");
        if (itemProfile.getDriverGreeting() == null) itemProfile.setDriverGreeting("");

        // "cartype" sets the car type, "carnumber" the car number and "cargreet" the greeting; any
        // other type changes nothing, but the request is still sent with the stored values.
        if (TextUtils.equals(type, "cartype")) {
            itemProfile.setDriverType(value);
        } else if (TextUtils.equals(type, "carnumber")) {
            itemProfile.setDriverNumber(value);
        } else if (TextUtils.equals(type, "cargreet")) {
            itemProfile.setDriverGreeting(value);
        }

        final Map<String, String> params = new HashMap<>();
        try {
            Logging.TraceLog(getClass(), "executeUpdateInfo itemProfile getDriverNumber="+itemProfile.getDriverNumber()+", getDriverType="+itemProfile.getDriverType()+", getDriverGreeting="+itemProfile.getDriverGreeting());

            url  = "https://api.example/jvregdriverinfomod_4.jsp";
            // The "encryption" field goes with the values passed through LocalEncrypter; greet is
            // the only profile value added without it.
            params.put("encryption", "2");
            params.put("nUs3Lu42ZxdJCkOkQwm9Rg", LocalEncrypter.returnEncryptURLCode(UTILString.getDeviceCDMANumber(getActivity())));
            params.put("memidx", LocalEncrypter.returnEncryptURLCode(mUser.getDriverId()));
            params.put("carnum", LocalEncrypter.returnEncryptURLCode(itemProfile.getDriverNumber()));
            params.put("cartype", LocalEncrypter.returnEncryptURLCode(itemProfile.getDriverType()));
            params.put("cenid", LocalEncrypter.returnEncryptURLCode(mUser.getCenterCode()));
            params.put("greet", itemProfile.getDriverGreeting());

            Logging.TraceLog(getClass(),"executeUpdateInfo URL "+url);
            Logging.TraceLog(getClass(), "executeUpdateInfo data ask " + new Gson().toJson(params));
        } catch (Exception except) {
            Logging.TraceLog(getClass(), "executeUpdateInfo Except.2 " +except.getMessage());
        }

        // init must run before getRequestQueue below.
        MyVolley.init(getActivity());
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        // response
                        Logging.TraceLog(getClass(), "executeUpdateInfo onResponse="+response);
                        // The screen was closed before the reply came: nothing to show or close.
                        if (getActivity() == null) return;
                        try {
                            ItemHttpDriverInfo itemHttpDriverInfo = new Gson().fromJson(response, ItemHttpDriverInfo.class);
                            // A return here still runs the finally block, so the keyboard is
                            // hidden and the screen closes even when the reply has no profile.
                            if (itemHttpDriverInfo == null || itemHttpDriverInfo.getProfile() == null) return;

                            Logging.TraceLog(getClass(), "executeUpdateInfo onResponse getProfile="+itemHttpDriverInfo.getProfile());
                            // The raw reply is stored as the new profile JSON, not the locally
                            // merged object.
                            mUser.setUserProfileString(response);
                            DatabaseHelper.getHelper(getActivity()).getDaoUser().update(mUser);
                            UI.showToast(getActivity(), "", "운전자 정보를 수정완료했습니다", Toast.LENGTH_SHORT);
                        } catch (Exception except) {
                            Logging.TraceLog(getClass(), "onResponse Except " + except.getMessage());
                            UI.showToast(getActivity(), "ERR", "운전자 정보요청 오류입니다", Toast.LENGTH_SHORT);
                        } finally {
                            // Runs after success, exception or early return alike, so the screen
                            // always closes once a reply has been handled.
                            EditText editText = getView().findViewById(R.id.textViewTitleEdit);
                            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
                            getParentFragment().getChildFragmentManager().popBackStack();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        if (getActivity() == null) return;
                        // On a network or server error only a toast is shown; the screen stays
                        // open so the user can try again.
                        UI.showToast(getActivity(),"","ERR"+error.getMessage(), Toast.LENGTH_SHORT);
                        Logging.TraceLog(getClass(), "executeUpdateInfo onErrorResponse " + error.getMessage());
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Log.log(getClass(), "POST params " + String.valueOf(params));
                return params;
            }
        };
        MyVolley.getRequestQueue().add(postRequest);
    }
}
