/*
 * Shows the form where a driver writes a new customer inquiry or edits an existing one, and sends
 * it to the server. onCreate parses the optional JSON argument into mItemASK. onActivityCreated
 * then requests the category list, fills mAdapter from it, and picks one of three modes from
 * mItemASK: new write, editable update, or read-only answered. The chosen category lives as the
 * tag of the textCusFaQKind view: the category reply, the popup selection and answered mode set
 * it, and both submit methods read it back as an ItemASK. Each submit posts form fields built from
 * the active user, and once a reply or error arrives while the activity is attached, it pops this
 * fragment from the parent's child back stack.
 */
package com.teltatra.incheonjavataxi.fra;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.log.Log;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.TextView;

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
import com.teltatra.incheonjavataxi.item.http.ItemHttpRoot;
import com.teltatra.incheonjavataxi.util.LocalEncrypter;
import com.teltatra.incheonjavataxi.util.MyVolley;
import com.teltatra.incheonjavataxi.util.UI;
import com.brivaza.dao.DAOUser;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import util.Logging;

public class FragmentCustAskForm extends FragmentRoot implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Category list for the popup on textCusFaQKind; the category reply in onActivityCreated fills
     * it, and it is empty until then.
     */
    AdapterCusAsk mAdapter;
    private String mParam1;
    private String mParam2;
    /**
     * Inquiry parsed from the argument JSON. It stays null when there is no argument or the
     * argument fails to parse, which puts the screen in new-write mode.
     */
    ItemASKData mItemASK;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @return A new instance of fragment FragmentCustAskForm.
     */
    public static FragmentCustAskForm newInstance(String param1) {

        // Only param1 is stored; onCreate reads it back and parses it as ItemASKData JSON.
        FragmentCustAskForm fragment = new FragmentCustAskForm();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentCustAskForm() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            if (mParam1 != null && !TextUtils.isEmpty(mParam1)) {
                Log.log(getClass(), " 넘어온 인자 확인 " + mParam1);
                try {
                    // A malformed string makes Gson throw; the catch only logs it, so mItemASK
                    // remains null.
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
        return inflater.inflate(R.layout.fragment_cust_writeform, container, false);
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
                R.id.editTextWriteForm,
                R.id.buttonAskUpdate);
        UI.bindIdsOnClickEvent(getView(),
                this,
                R.id.buttonCallPhone,
                R.id.buttonCusFaQ,
                R.id.buttonCusBoard,
                R.id.buttonPopClose,
                R.id.textCusFaQKind,
                R.id.buttonAskMyBoard,
                R.id.buttonAskUpdate
        );
        UI.bindText(getView(), R.id.textViewTitle, getString(R.string.text_cust_write));

        // The adapter is created here, before the request is queued, so the reply listener always
        // has an adapter to clear and fill.
        mAdapter = new AdapterCusAsk(getActivity());

        MyVolley.init(getActivity());
        DAOUser daoUser = DAOUser.queryActivateUser(getActivity());
        int intDriverCode = daoUser.getDriverId();


        final Map<String, String> map_params = new HashMap<>();
        String url_request = null;
        try {
            url_request = "https://server.example/jvregdrivercomplaintdiv_4.jsp";
            map_params.put("encryption", "1");


            // The driver id is sent encrypted as memidx, alongside encryption set to "1".
            String strDriverCode = LocalEncrypter.returnEncryptURLCode(intDriverCode);

            map_params.put("memidx", strDriverCode);
            Log.log(getClass(), " data ask " + new Gson().toJson(map_params));
        } catch (Exception e) {
            Logging.TraceLog(getClass(), "Except " + e.getMessage());
        }
        Log.log(getClass(), " url " + url_request);
        // Volley delivers the listener callback on the main thread after the reply. This method
        // therefore returns and sets up the mode below before any category is bound.
        StringRequest strReq = new StringRequest(Request.Method.POST, url_request,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        if (response == null) {
                            Log.log(this.getClass(), "111 ...응답 .. " + "null");
                        } else {
                            Log.log(this.getClass(), "111 ...응답 .. " + response.length());
                            // StringUtils.trim is null-safe and strips leading and trailing
                            // characters up to space, including line breaks, before Gson parses
                            // the text.
                            response = StringUtils.trim(response);
                        }
                        Log.log(this.getClass(), "111 ...응답 .. " + response);
                        try {
                            // Clearing first keeps a repeated reply from adding every category
                            // twice.
                            mAdapter.clear();
                            ItemASKGroup envHttp = new Gson().fromJson(response,
                                    ItemASKGroup.class);
                            // Resets the label to the prompt and drops any earlier tag, so a
                            // submit is refused until a category is matched here or picked from
                            // the popup. A choice made before the reply arrives is replaced.
                            TextView textCusFaQKind = UI.bindText(getView(), R.id.textCusFaQKind, getString(R.string.text_custype_category_need));
                            textCusFaQKind.setTag(null);
                            for (ItemASK item : envHttp.getCategory()) {
                                mAdapter.add(item);
                                Log.log(this.getClass(), "...item " + item.getContents());
                                // Re-selects the inquiry's current category. For example, if
                                // mItemASK has code "B" and the reply lists items with codes "A",
                                // "B", "C", the label shows the second item's contents and that
                                // ItemASK becomes the tag. An empty code matches nothing.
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
                // Volley calls this when it builds the POST body and form-encodes the returned
                // map. The map is final so the anonymous class can capture and return it.
                return map_params;
            }

        };
        MyVolley.getRequestQueue().add(strReq);

        // 입력폼 초기화
        EditText editWrite = getView().findViewById(R.id.editTextWriteForm);
        View viewEditWrite = getView().findViewById(R.id.editTextWriteForm);
        TextView textCusFaQKind = getView().findViewById(R.id.textCusFaQKind);
        // Mode choice: no argument or an empty index gives new-write mode (the else branch). A
        // non-empty index gives update mode, and a category of "1" on top of that makes the screen
        // read-only.
        if (mItemASK != null && !TextUtils.isEmpty(mItemASK.getIndex())) { // 문의 수정화면

            UI.bindViewVisibility(getView(), R.id.buttonAskMyBoard, View.GONE); // 문의 작성버튼 닫기
            UI.bindViewVisibility(getView(), R.id.buttonAskUpdate, View.VISIBLE); // 수정 버튼 열기

            UI.bindText(getView(), R.id.editTextWriteForm, mItemASK.getDetailcontents());
            UI.bindText(getView(), R.id.textViewTitle, getString(R.string.text_cust_view_update));
            viewEditWrite.setBackgroundResource(R.drawable.input_txt1);
            // Read-only path: hides the category row and the action buttons, and stops the label
            // and text field from taking focus, so nothing can be changed or sent.
            if (TextUtils.equals("1", mItemASK.getCategory())) {// 답변이 달려있으면
                try {
                    UI.bindViewVisibility(getView(), R.id.layoutTypeCustDiv, View.GONE); // 타입을 닫기
                    UI.bindText(getView(), R.id.textViewTitle, getString(R.string.text_cust_view_answer));
                    UI.bindViewVisibility(getView(), R.id.layoutActionButtons, View.GONE);//  버튼들을 닫아
                    textCusFaQKind.setFocusable(false);
                    textCusFaQKind.setClickable(false);
                    editWrite.setFocusable(false);
                    // The tag here holds the whole ItemASKData, not an ItemASK; the category reply
                    // later clears it and sets it again as above.
                    textCusFaQKind.setTag(mItemASK);
                } catch (Exception e) {
                    Logging.TraceLog(getClass(), "Except " + e.getMessage());
                }
            }


        } else {
            // New-write mode keeps the default title and category prompt, shows the write button
            // and hides the update button.
            viewEditWrite.setBackgroundResource(R.drawable.input_txt1);
            UI.bindText(getView(), R.id.textViewTitle, getString(R.string.text_cust_write));
            UI.bindViewVisibility(getView(), R.id.layoutTypeCustDiv, View.VISIBLE); // 타입을 열기
            UI.bindViewVisibility(getView(), R.id.buttonAskMyBoard, View.VISIBLE); // 문의 작성버튼 열기
            UI.bindViewVisibility(getView(), R.id.buttonAskUpdate, View.GONE); // 수정 버튼 닫기
        }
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
     * Validates the text, then the category, and posts a new inquiry. Each failed check shows a
     * toast and returns before any request is built.
     */
    private void exeAskWriteForm() { // 문의하기 버튼
        EditText editWrite = getView().findViewById(R.id.editTextWriteForm);
        String strEdit = editWrite.getText().toString();
        // Only an empty string is refused; text made only of spaces passes.
        if (strEdit == null || TextUtils.isEmpty(strEdit)) {
            UI.toast(getActivity(), "내용을 입력해주세요.");
            return;
        }
        View view = getView().findViewById(R.id.textCusFaQKind);
        // A null tag means no category has been picked or matched yet.
        if (view.getTag() == null) {
            UI.toast(getActivity(), "분류를 선택해주세요.");
            return;
        }
        // The cast relies on the tag holding an ItemASK set by the category reply or the popup.
        ItemASK itemASK = (ItemASK) view.getTag();

        MyVolley.init(getActivity());
        DAOUser daoUser = DAOUser.queryActivateUser(getActivity());
        int intDriverCode = daoUser.getDriverId();


        final Map<String, String> map_params = new HashMap<>();
        String url_request = null;
        try {
            url_request = "https://server.example/jvregdrivercomplaintsend_4.jsp";
            map_params.put("encryption", "1");

            String crDriver = LocalEncrypter.returnEncryptURLCode(intDriverCode);

            map_params.put("memidx", crDriver);

            map_params.put("contents", strEdit);

            // Besides the driver, the user's center code and the category code are sent encrypted;
            // the text itself goes as plain contents.
            String crCen = LocalEncrypter.returnEncryptURLCode(daoUser.getCenterCode());
            map_params.put("cenid", crCen);

            String crType = LocalEncrypter.returnEncryptURLCode(itemASK.getCategorycode());
            map_params.put("code", crType);

            Log.log(getClass(), " data ask " + new Gson().toJson(map_params));
        } catch (Exception e) {
            Logging.TraceLog(getClass(), "Except " + e.getMessage());
        }
        Log.log(getClass(), "....URL" + url_request);
        // The POST carries map_params through getParams below.
        StringRequest strReq = new StringRequest(Request.Method.POST, url_request,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // The form was closed before the reply came: nothing to show or close.
                        if (getActivity() == null) return;
                        try {
                            Log.log(this.getClass(), "....글쓰기 결과" + response);
                            ItemHttpRoot envHttp = new Gson().fromJson(response,
                                    ItemHttpRoot.class);
                            // A success value of "0" shows the success toast. Any other value
                            // shows the server's message field instead; for example, a reply with
                            // success "1" toasts its message.
                            if (StringUtils.equals("0", envHttp.getSuccess())) {
                                UI.toast(getActivity(), "글쓰기 성공했습니다.");
                            } else {
                                UI.toast(getActivity(), "" + envHttp.getMessage());
                            }
                        } catch (Exception e) {
                            Logging.TraceLog(getClass(), "Except " + e.getMessage());
                        } finally {
                            // Runs after either toast and also after a parse failure, so the form
                            // closes once any reply is handled.
                            getParentFragment().getChildFragmentManager().popBackStack();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.log(this.getClass(), "exeAskWriteForm ...응답 .error. " + error.getMessage());
                // Same detach guard as the success path. When the activity is attached, it shows
                // Volley's error message and closes the form.
                if (getActivity() == null) return;
                UI.toast(getActivity(), "" + error.getMessage());
                getParentFragment().getChildFragmentManager().popBackStack();
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return map_params;
            }

        };
        Log.w(getClass().getSimpleName(), "getUrl: " + strReq.getUrl());
        MyVolley.getRequestQueue().add(strReq);

    }

    /**
     * Edit path: checks the category before the text (the reverse order of exeAskWriteForm), then
     * posts the change for mItemASK's index. onActivityCreated hides the update button unless
     * mItemASK has a non-empty index, so mItemASK is set when this runs.
     */
    private void exeAskUpdateForm() {// 수정하기 버튼
        View view = getView().findViewById(R.id.textCusFaQKind);
        EditText editWrite = getView().findViewById(R.id.editTextWriteForm);
        if (view.getTag() == null) {
            UI.toast(getActivity(), "분류를 선택해주세요.");
            return;
        }
        ItemASK itemASK = (ItemASK) view.getTag();

        String strEdit = editWrite.getText().toString();
        if (strEdit == null || TextUtils.isEmpty(strEdit)) {
            UI.toast(getActivity(), "내용을 입력해주세요.");
            return;
        }

        DAOUser daoUser = DAOUser.queryActivateUser(getActivity());

        final Map<String, String> map_params = new HashMap<>();
        String url_request = null;
        try {

            url_request = "https://server.example/jvregdrivercomplaintreplace_4.jsp";
            map_params.put("encryption", "1");

            // These fields use LocalEncrypter.returnEncryptCode, whereas the write and category
            // requests use returnEncryptURLCode.
            String crDriver = LocalEncrypter.returnEncryptCode(daoUser.getDriverId());
            map_params.put("memidx", crDriver);

            // complaintidx identifies which stored inquiry is replaced; the category code and text
            // go with it.
            String crIdx = LocalEncrypter.returnEncryptCode(mItemASK.getIndex());
            map_params.put("complaintidx", crIdx);
            map_params.put("code", LocalEncrypter.returnEncryptCode(itemASK.getCategorycode()));

            map_params.put("contents", strEdit);
            Log.log(this.getClass(), " data ask URL" + url_request);
            Log.log(getClass(), " data ask update" + new Gson().toJson(map_params));
        } catch (Exception e) {
            Logging.TraceLog(getClass(), "Except " + e.getMessage());
        }

        // Volley is initialised here, after the params are built but before the queue is used
        // below.
        MyVolley.init(getActivity());
        StringRequest strReq = new StringRequest(Request.Method.POST, url_request,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // The form was closed before the reply came: nothing to show or close.
                        if (getActivity() == null) return;
                        try {
                            Log.log(this.getClass(), "....글쓰기 결과" + response);
                            ItemHttpRoot envHttp = new Gson().fromJson(response,
                                    ItemHttpRoot.class);
                            if (StringUtils.equals("0", envHttp.getSuccess())) {
                                UI.toast(getActivity(), getString(R.string.text_cust_ask_update_success));
                            } else {
                                UI.toast(getActivity(), "" + envHttp.getMessage());
                            }
                        } catch (Exception e) {
                            Logging.TraceLog(getClass(), "Except " + e.getMessage());
                        } finally {
                            getParentFragment().getChildFragmentManager().popBackStack();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.log(this.getClass(), "exeAskUpdateForm ...응답 .error. " + error.getMessage());
                if (getActivity() == null) return;
                // Unlike the write path, an error here closes the form without a toast.
                getParentFragment().getChildFragmentManager().popBackStack();
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return map_params;
            }

        };
        MyVolley.getRequestQueue().add(strReq);

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonAskMyBoard: { // 문의하기 버튼 클릭
                exeAskWriteForm();
                break;
            }
            case R.id.buttonAskUpdate: {// 수정하기 버튼
                exeAskUpdateForm();
                break;
            }

            case R.id.buttonPopClose: {
                // Hides the soft keyboard before leaving, so it does not stay over the screen
                // underneath.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                getParentFragment().getChildFragmentManager().popBackStack();
                break;
            }

            case R.id.textCusFaQKind: {
                // There is nothing to choose until the category reply has filled the adapter, so
                // the tap is ignored.
                if (mAdapter == null || mAdapter.getCount() <= 0) {
                    return;
                }
                final ListPopupWindow listPopupWindow = new ListPopupWindow(getActivity());
                // The popup is as wide as the label and anchored to it; being modal, it keeps
                // outside taps from reaching the form while open.
                listPopupWindow.setWidth(v.getWidth());
                listPopupWindow.setAdapter(mAdapter);
                listPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
                listPopupWindow.setModal(true);
                listPopupWindow.setAnchorView(v);
                listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        listPopupWindow.dismiss();
                        // Stores the chosen ItemASK as the label's tag, where both submit methods
                        // read it.
                        ItemASK itemASK = mAdapter.getItem(position);
                        TextView textCusFaQKind = UI.bindText(getView(), R.id.textCusFaQKind, itemASK.getContents());
                        textCusFaQKind.setTag(itemASK);

                    }
                });
                listPopupWindow.show();
                // The list view exists only after show(), so the divider is set afterwards.
                if (listPopupWindow.getListView() != null) {
                    listPopupWindow.getListView().setDivider(getResources().getDrawable(R.drawable.img_line));
                }
                break;
            }

        }
    }

}
