/*
 * Shows a submitted customer inquiry read-only and, while it has no answer, offers to reopen it in
 * FragmentCustAskForm for editing. onCreate parses the JSON argument into mItemASK.
 * onActivityCreated fills the text view from mItemASK, toggles the update button, and requests the
 * category list the same way the form does, binding the matching category to textCusFaQKind. The
 * raw argument string mParam1 is kept so the edit form is created from exactly the same JSON. The
 * close buttons and the update path all work through the parent fragment's child back stack.
 */
package com.teltatra.incheonjavataxi.fra;

import android.log.Log;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltatra.incheonjavataxi.R;
import com.teltatra.incheonjavataxi.adapter.AdapterCusAsk;
import com.teltatra.incheonjavataxi.item.http.ItemASK;
import com.teltatra.incheonjavataxi.item.http.ItemASKData;
import com.teltatra.incheonjavataxi.item.http.ItemASKGroup;
import com.teltatra.incheonjavataxi.util.LocalEncrypter;
import com.teltatra.incheonjavataxi.util.MyVolley;
import com.teltatra.incheonjavataxi.util.UI;
import com.brivaza.dao.DAOUser;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import util.Logging;

public class FragmentCustAskView extends FragmentRoot implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Filled from the category reply below; the matching item also becomes the tag of
     * textCusFaQKind.
     */
    AdapterCusAsk mAdapter;
    private String mParam1;
    private String mParam2;
    /**
     * Parsed inquiry. It is null when the argument is absent or not valid JSON; the text then
     * stays empty, the update button is shown, and exeAskUpdateForm does nothing.
     */
    ItemASKData mItemASK;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @return A new instance of fragment FragmentCustAskView.
     */
    public static FragmentCustAskView newInstance(String param1) {
        FragmentCustAskView fragment = new FragmentCustAskView();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentCustAskView() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // mParam1 keeps the raw string, which is passed unchanged to FragmentCustAskForm when
            // editing.
            mParam1 = getArguments().getString(ARG_PARAM1);
            if (mParam1 != null && !TextUtils.isEmpty(mParam1)) {
                Log.log(getClass(), " 넘어온 인자 확인 " + mParam1);
                try {
                    // A parse failure is only logged, leaving mItemASK null.
                    mItemASK = new Gson().fromJson(mParam1, ItemASKData.class);
                } catch (Exception e) {
                    Log.log(getClass(), " 넘어온 인자 확인  err " + e.getMessage());
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_cust_viewform, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UI.bindTypePaceArray(getView(),
                R.id.textViewTitle,
                R.id.buttonPopClose,
                R.id.buttonCallPhone,
                R.id.buttonCusFaQ,
                R.id.buttonCusBoard,
                R.id.buttonPopClose,
                R.id.textCallGuide,
                R.id.textCallNumber,
                R.id.textCusFaQKind,
                R.id.buttonAskMyBoard,
                R.id.buttonAskUpdate,
                R.id.buttonAskClose,
                R.id.editTextViewForm);
        UI.bindIdsOnClickEvent(getView(),
                this,
                R.id.buttonCallPhone,
                R.id.buttonCusFaQ,
                R.id.buttonCusBoard,
                R.id.buttonPopClose,
                R.id.textCusFaQKind,
                R.id.buttonAskMyBoard,
                R.id.buttonAskUpdate,
                R.id.buttonAskClose
        );

        mAdapter = new AdapterCusAsk(getActivity());

        MyVolley.init(getActivity());
        DAOUser daoUser = DAOUser.queryActivateUser(getActivity());
        int intDriverCode = daoUser.getDriverId();


        // Same category request as the form screen, sent with the encrypted driver id as memidx.
        final Map<String, String> map_params = new HashMap<>();
        String url_request = null;
        try {
            url_request = "https://server.example/jvregdrivercomplaintdiv_URL.jsp";
            map_params.put("encryption", "1");

            String strDriverCode = LocalEncrypter.returnEncryptURLCode(intDriverCode);
            map_params.put("memidx", strDriverCode);
        } catch (Exception e) {
            Logging.TraceLog(getClass(), "Except " + e.getMessage());
        }
        Log.log(getClass(), " url " + url_request);
        StringRequest strReq = new StringRequest(Request.Method.POST, url_request,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        if (response == null) {
                            Log.log(this.getClass(), "222 ...응답 .. " + "null");
                        } else {
                            Log.log(this.getClass(), "222 ...응답 .. " + response.length());
                            response = StringUtils.trim(response);
                        }
                        Log.log(this.getClass(), "222 ...응답 .. " + response);
                        try {
                            // Clears before adding, so a repeated reply does not duplicate
                            // categories.
                            mAdapter.clear();
                            ItemASKGroup envHttp = new Gson().fromJson(response,
                                    ItemASKGroup.class);
                            // The label shows the prompt until an item with mItemASK's category
                            // code is found, then shows that item's contents.
                            TextView textCusFaQKind = UI.bindText(getView(), R.id.textCusFaQKind, getString(R.string.text_custype_category_need));
                            textCusFaQKind.setTag(null);
                            for (ItemASK item : envHttp.getCategory()) {
                                mAdapter.add(item);
                                Log.log(this.getClass(), "...item " + item.getContents());
                                if (mItemASK != null && !TextUtils.isEmpty(mItemASK.getCategorycode()) && TextUtils.equals(mItemASK.getCategorycode(), item.getCategorycode())) {
                                    textCusFaQKind.setTag(item);
                                    UI.bindText(getView(), R.id.textCusFaQKind, item.getContents());
                                }
                            }
                        } catch (Exception e) {
                            Log.log(this.getClass(), "...item e " + e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.log(this.getClass(), "onActivityCreated ...응답 .error. " + error.getMessage());
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return map_params;
            }

        };
        MyVolley.getRequestQueue().add(strReq);
        // The title is set right after queuing, so it appears before the category reply arrives.
        UI.bindText(getView(), R.id.textViewTitle, getString(R.string.text_cust_view_answer));
        if (mItemASK != null) {
            UI.bindText(getView(), R.id.editTextViewForm, mItemASK.getDetailcontents());
        }

        // Editing is offered only while the inquiry's category is not "1"; any other value, or no
        // inquiry at all, shows the update button.
        if (mItemASK != null && TextUtils.equals("1", mItemASK.getCategory())) {// 답변이 달려있으면
            UI.bindViewVisibility(getView(), R.id.buttonAskUpdate, View.GONE);
        } else {
            UI.bindViewVisibility(getView(), R.id.buttonAskUpdate, View.VISIBLE);

        }
        // The close button is shown in every case, so the view can always be left.
        UI.bindViewVisibility(getView(), R.id.buttonAskClose, View.VISIBLE);
    }


    @Override
    public void APPOnReceivePacket(byte pid, byte[] data, String desc) {

    }

    @Override
    public void APPOnHandlerEvent(Message msg) {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }


    /**
     * Follows the same rule as the button's visibility: acts only when mItemASK exists and its
     * category is not "1".
     */
    private void exeAskUpdateForm() {// 수정하기 버튼
        if (mItemASK != null && !TextUtils.equals("1", mItemASK.getCategory())) {// 답변이 없으면
            // This pop and the following commit are both queued on the child FragmentManager and
            // run in that order. This view's entry is removed first and the form takes its place,
            // so closing the form returns to whatever was below the view.
            getParentFragment().getChildFragmentManager().popBackStack();


            // commitAllowingStateLoss lets the change go through even after the state was saved,
            // at the cost of losing it if the activity is restored.
            getParentFragment().getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment_cus_root, FragmentCustAskForm.newInstance(mParam1))
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN) // fragment open transition
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    }


    @Override
    public void onClick(View v) {
        // Both close buttons simply pop this fragment from the parent's child back stack.
        int id = v.getId();
        if (id == R.id.buttonAskClose) {// 뷰 닫기버튼
            getParentFragment().getChildFragmentManager().popBackStack();
        } else if (id == R.id.buttonAskUpdate) {// 수정하기 버튼
            exeAskUpdateForm();
        } else if (id == R.id.buttonPopClose) {
            getParentFragment().getChildFragmentManager().popBackStack();
        }
    }

}
