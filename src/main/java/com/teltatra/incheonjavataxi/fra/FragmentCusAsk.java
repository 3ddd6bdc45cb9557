/*
 * Shows the signed-in driver's inquiry screen and its paged inquiry list. After the view is
 * created, onActivityCreated wires the buttons and the RecyclerView, then queues two encrypted
 * POST requests through Volley. The first fills AdapterCusAsk with ItemASK categories. The second
 * returns page one of the list, which doBindAskList turns into a new AdapterRecycleAskList. Later
 * pages come from doRequestNextPage, which the scroll listener starts and which appends rows; the
 * fields page and pageRequestBlock carry the paging state between them. Tapping a row or the write
 * button swaps this fragment for a detail or form fragment inside the parent fragment's container,
 * with a back-stack entry.
 */
package com.teltatra.incheonjavataxi.fra;

import android.content.res.Configuration;
import android.log.Log;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltatra.incheonjavataxi.R;
import com.teltatra.incheonjavataxi.adapter.AdapterCusAsk;
import com.teltatra.incheonjavataxi.adapter.AdapterRecycleAskList;
import com.teltatra.incheonjavataxi.item.http.ItemASK;
import com.teltatra.incheonjavataxi.item.http.ItemASKData;
import com.teltatra.incheonjavataxi.item.http.ItemASKDataGroup;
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

/**
 * Takes clicks from its own buttons and row taps from AdapterRecycleAskList, which receives this
 * fragment as its listener in doBindAskList.
 */
public class FragmentCusAsk extends FragmentRoot implements View.OnClickListener, CompoundButton.OnCheckedChangeListener , AdapterRecycleAskList.OnEventAdapterASKListener {

    private String TAG = FragmentCusAsk.class.getName();

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Cleared and refilled with ItemASK categories each time the first request answers.
     */
    AdapterCusAsk mAdapter;
    /**
     * Null until the first list response reaches doBindAskList. From then on doRequestNextPage
     * appends to it, so a next-page response that arrives before it is set throws inside that
     * response's try and is only logged.
     */
    AdapterRecycleAskList adapterRecycleAskList;

    /**
     * Stores only ARG_PARAM1, so mParam2 read in onCreate stays null.
     */
    public static FragmentCusAsk newInstance(String param1) {
        FragmentCusAsk fragment = new FragmentCusAsk();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentCusAsk() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        ViewGroup  vCont = (ViewGroup) getView();

        vCont.removeAllViewsInLayout();

        vCont.addView(onCreateView(getActivity().getLayoutInflater(), vCont, null));

        onActivityCreated(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager, or onConfigurationChanged, adds the
        // view itself.
        return inflater.inflate(R.layout.fragment_cus_ask, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        Log.log(getClass()," + savedInstanceState " + savedInstanceState);

        // Restarts paging from the first page, so a rebuild does not keep a stale page number or a
        // block left from an earlier request.
        page = 1;
        this.pageRequestBlock = false;

        UI.bindTypePaceArray(getView(),
                R.id.textViewTitle,
                R.id.buttonPopClose, R.id.textViewTitle,

                R.id.buttonCallPhone, R.id.buttonCusFaQ, R.id.buttonCusBoard,
                R.id.buttonPopClose,
                R.id.textCallGuide,
                R.id.textCallNumber,
                R.id.textCusFaQKind,
                R.id.buttonAskMyBoard

        );

        UI.bindIdsOnClickEvent(getView(), this,
                R.id.buttonCallPhone, R.id.buttonCusFaQ, R.id.buttonCusBoard,
                R.id.buttonPopClose, R.id.buttonAskMyBoard);





        UI.bindText(getView(), R.id.textViewTitle, getString(R.string.text_cust_myask));


        mAdapter = new AdapterCusAsk(getActivity());

            //recycleView
        recList = getActivity().findViewById(R.id.ask_cardList);
        // Item changes do not resize the RecyclerView itself, so adapter updates can skip a full
        // relayout of its parent.
        recList.setHasFixedSize(true);

        // This scroll listener drives paging. onScrolled records whether the end of the list is
        // reached. When scrolling then goes idle at the end and no request is in flight, the next
        // page is requested. pageRequestBlock is cleared by a next-page response, or by its failure,
        // which also takes page back.
        recList.setOnScrollListener(new RecyclerView.OnScrollListener() {

            // true while the last item is visible
            boolean lastBingo = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                Log.log(getClass(),"  onScrollStateChanged newState " + newState);

                if (lastBingo) {
                    switch (newState) {
                        case RecyclerView.SCROLL_STATE_IDLE:

                            if (!pageRequestBlock) {
                                pageRequestBlock = true;
                                page++;

                                Log.log(getClass(),"  onScrollStateChanged newState 넥스트 요청...page[" + page+ "]");
                                doRequestNextPage();
                            }

                            break;
                        case RecyclerView.SCROLL_STATE_DRAGGING:
                        case RecyclerView.SCROLL_STATE_SETTLING:
                            break;
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = recyclerView.getChildCount();
                // The cast on the next line depends on the LinearLayoutManager installed below,
                // before any scrolling can happen.
                int totalItemCount = recyclerView.getLayoutManager().getItemCount();
                int firstVisibleItem = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                Log.log(getClass(),"  onScrolled visibleItemCount " + visibleItemCount +
                        "\t totalItemCount " + totalItemCount +
                        "\tfirstVisibleItem " + firstVisibleItem +
                        "\t onScrolled dx " + dx + "\t dy " + dy
                );


                // Example: 5 child views with the first visible at position 15 of 20 gives 20 >=
                // 20, so the end is reached. With the first at 14 the sum is 19 < 20 and the flag
                // is cleared. Child count includes partly visible rows.
                if ((visibleItemCount+ firstVisibleItem) >= totalItemCount) {
                    lastBingo = true;

                    Log.log(getClass(), ".......onScrolled [Bingo{"+lastBingo+"} ]" + page);
                }
                else{
                    lastBingo = false;
                }

            }
        });

        // Vertical and not reversed, so a higher position means further down, which the
        // end-of-list test above assumes.
        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recList.setLayoutManager(llm);

            //데이타 요청
        MyVolley.init(getActivity());

        // If there is no active user, getDriverId() throws inside the try below. The exception is
        // only logged, and the request is still built with whatever entries were put before the
        // failure.
        DAOUser du = DAOUser.queryActivateUser(getActivity());
        String url = null;
        Map<String,String > params = new HashMap<>();
        try {
            // Set before the params are built, so a failure while encrypting still leaves a URL
            // for the request.
            url =
                    "https://api.taxicall.example/jvregdrivercomplaintdiv_URL.jsp";

            /**
             * @param memidx	기사번호	encryption	O
             * @param page	페이지번호	encryption	O
             */

             /**
             * @param encryption	값	1
             * @param memidx	기사번호	encryption
             * @param page	페이지번호	encryption
             * */
            {
                // The literal flag goes as is. Driver id and page go through returnEncryptURLCode,
                // and page is 1 here after the reset above.
                params.put("encryption", "1");
                params.put("memidx", LocalEncrypter.returnEncryptURLCode(du.getDriverId()));
                params.put("page", LocalEncrypter.returnEncryptURLCode(page));

                Log.log(getClass()," data ask " + new Gson().toJson(params));
            }

        }catch(Exception e) {
            Logging.TraceLog(getClass(), "Except " + e.getMessage());
        }

        Log.log(getClass()," url " + url);

        // Its response only feeds mAdapter. It has no effect on the list's paging state.
        StringRequest post_req = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        try{
                            if(response==null){
                                Log.log(getClass(),"...응답 .. null");
                            }
                            else{
                                Log.log(getClass(),"...응답 .. " + response.length());
                                // Trimming drops surrounding whitespace before parsing. A null
                                // response is left null, Gson returns null for it, and
                                // getCategory() then throws into the catch.
                                response = StringUtils.trim(response);
                            }
                            Log.log(getClass(),"...응답 .. " + response);

                            // Clearing first keeps a rerun from onConfigurationChanged from
                            // doubling the categories.
                            mAdapter.clear();

                            Gson gson = new Gson();
                            // If parsing fails or the category list is missing, the exception is
                            // logged below and mAdapter stays empty.
                            ItemASKGroup itemASKGroup = gson.fromJson(response, ItemASKGroup.class);
                            for(ItemASK item : itemASKGroup.getCategory()){
                                mAdapter.add(item);
                                Log.log(getClass(),"...item " + item.getContents());
                            }

                            mAdapter.notifyDataSetChanged();


                                //페이지 카운트
                            TextUtils.equals(itemASKGroup.getCount(),itemASKGroup.gettCount());

                        } catch (Exception e){
                            Log.log(getClass(),"...item e " + e.getMessage());
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.log(getClass(), "onActivityCreated(1)  ...응답 .error. " + error.getMessage());
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
                    throws AuthFailureError {

                Log.log(getClass(), "POST params " + String.valueOf(params));

                return params;
            }
        };


        /// 리스트 요청...
        Map<String,String > params1 = new HashMap<>();
        try {
            // Reassigning url does not affect post_req, which already received the first URL in
            // its constructor.
            url =
                    "https://api.taxicall.example/jvregdrivercomplaintlist_URL.jsp";
            {
                /**
                 * @param encryption	값	1
                 * @param memidx	기사번호	encryption
                 * @param page	페이지번호	encryption
                 * @param cenid 센터코드 encryption
                 * */
                params1.put("encryption", "1");
                params1.put("memidx", LocalEncrypter.returnEncryptURLCode(du.getDriverId()));
                params1.put("cenid",LocalEncrypter.returnEncryptURLCode(du.getCenterCode()));
                params1.put("page", LocalEncrypter.returnEncryptURLCode(page));

                Log.log(getClass()," data ask " + new Gson().toJson(params1));
            }

        }catch(Exception e) {
            Logging.TraceLog(getClass(), "Except " + e.getMessage());
        }

        Log.log(getClass()," urllist " + url);

        // Answers with page one of the list, which is handed to doBindAskList.
        StringRequest post_req2 = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        doBindAskList(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.log(getClass(), "onActivityCreated(2) ...응답 .error. " + error.getMessage());
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
                    throws AuthFailureError {

                Log.log(getClass(), "POST params1 " + String.valueOf(params1));

                return params1;
            }
        };


        // The two requests are independent, so their responses may arrive in either order. The
        // list adapter exists only after post_req2 answers.
        MyVolley.getRequestQueue().add(post_req);
        MyVolley.getRequestQueue().add(post_req2);

    }



    @Override
    public void onResume() {
        super.onResume();

        Log.log(getClass(),"...onResult page [" + page + "]");

    }

    /**
     * Incremented by the scroll listener before each next-page request, replaced by the server's
     * page on a non-empty reply, and decremented on a network error.
     */
    int page = 1;
    /**
     * True while a next-page request is in flight, and kept true once an empty page reports equal
     * counts. The scroll listener starts a request only when it is false.
     */
    boolean pageRequestBlock = false;

    RecyclerView recList;

    /**
     * Sends the same params as the initial list request but with the current page, then appends
     * the returned rows to adapterRecycleAskList.
     */
    private void doRequestNextPage() {

        MyVolley.init(getActivity());

        DAOUser du = DAOUser.queryActivateUser(getActivity());

        String url = null;

        Map<String,String > params = new HashMap<>();
        try {
            url =
                    "https://api.taxicall.example/jvregdrivercomplaintlist_URL.jsp";
            {
                /**
                 * @param encryption	값	1
                 * @param memidx	기사번호	encryption
                 * @param page	페이지번호	encryption
                 * */
                params.put("encryption", "1");
                params.put("memidx", LocalEncrypter.returnEncryptURLCode(du.getDriverId()));
                params.put("cenid",LocalEncrypter.returnEncryptURLCode(du.getCenterCode()));
                params.put("page", LocalEncrypter.returnEncryptURLCode(page));

                Log.log(getClass()," data ask " + new Gson().toJson(params));
            }

        }catch(Exception e) {
            Logging.TraceLog(getClass(), "Except " + e.getMessage());
        }

        Log.log(getClass()," url " + url);

        StringRequest post_req = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        try{
                            if(response==null){
                                Log.log(getClass(),"...응답 .. null");
                            }
                            else{
                                Log.log(getClass(),"...응답 .. " + response.length());
                                response = StringUtils.trim(response);
                            }
                            Log.log(getClass(),"...응답 .. " + response);


                            // Read before appending, so it is the position of the first new row.
                            // Example: 20 rows plus 10 new ones scrolls to position 20.
                            int aSize = adapterRecycleAskList.getItemCount();

                            Gson gson = new Gson();
                            ItemASKDataGroup dataGroup = gson.fromJson(response, ItemASKDataGroup.class);

                            // A null group or list throws here. The outer catch logs it, and
                            // pageRequestBlock stays true, so scrolling starts no further request.
                            Log.log(getClass()," size ' + dataGrou" + dataGroup.getList().size());

                            // If the page field is missing or not a number, rosize is forced to 0
                            // and the rows are not appended, even if some were returned.
                            int nPage = 0;
                            int rosize = 0;
                            try{
                                rosize = dataGroup.getList().size();
                                String cPage = dataGroup.getPage();

                                nPage = Integer.parseInt(cPage);
                                rosize = dataGroup.getList().size();

                            }
                            catch (Exception e){
                                rosize = 0;
                                Logging.TraceLog(getClass(), "Except " + e.getMessage());
                            }


                                //어댑터 갱신
                            if(rosize>0) {

                                // Append, refresh and scroll to the first new row. Only then lift
                                // the block, so at most one next-page request is outstanding.
                                adapterRecycleAskList.addData(dataGroup.getList());
                                adapterRecycleAskList.notifyDataSetChanged();

                                    //이동
                                recList.smoothScrollToPosition(aSize);

                                    //해제
                                pageRequestBlock = false;

                                // The page number reported by the server becomes the base for the
                                // next scroll. Example: a reply for page 3 sets page to 3, and the
                                // next end-of-list asks for 4.
                                page = nPage;
                            }
                            else{
                                    //페이지 카운트
                                if(TextUtils.equals(dataGroup.getCount(),dataGroup.gettCount())){
                                    pageRequestBlock = true;
                                }
                                else{
                                    pageRequestBlock = false;
                                }
                            }

                        } catch (Exception e){
                            Log.log(getClass(),"...item e " + e.getMessage());
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.log(getClass(), "doRequestNextPage ...응답 .error. " + error.getMessage());
                        // The page is asked for again on the next scroll to the end.
                        page--;
                        pageRequestBlock = false;
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
                    throws AuthFailureError {

                Log.log(getClass(), "POST params " + String.valueOf(params));

                return params;
            }
        };

        MyVolley.getRequestQueue().add(post_req);

    }

    /**
     * Parses the first list page and installs a new AdapterRecycleAskList over it. Each call
     * replaces the adapter, so a rerun starts the list over. On a parse error no adapter is set,
     * and adapterRecycleAskList keeps its previous value.
     */
    private void doBindAskList(String jStr) {
        try{
            Log.log(getClass(),"민원 목록 " + jStr);

            Gson gson = new Gson();
            ItemASKDataGroup dataGroup = gson.fromJson(jStr, ItemASKDataGroup.class);


            Log.log(getClass()," size ' + dataGrou" + dataGroup.getList().size());

            for(ItemASKData item : dataGroup.getList()){
                Log.log(getClass()," \t item " + new Gson().toJson(item));
            }

            RecyclerView recView = getActivity().findViewById(R.id.ask_cardList);
            // The assignment inside the call also stores the adapter in the field that
            // doRequestNextPage appends to.
            recView.setAdapter(adapterRecycleAskList = new AdapterRecycleAskList(dataGroup.getList(), this));

        }
        catch(Exception e){
            Log.log(getClass(),"민원 파씽오류.  " + e.getMessage());
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch(id){
            case R.id.buttonPopClose:{
                // Pops the last back-stack entry, which returns to the screen that pushed this
                // one.
                getParentFragment().getChildFragmentManager().popBackStack();
            }
            break;
            case R.id.buttonAskMyBoard:{

                // The form replaces this fragment in fragment_cus_root. The back-stack entry lets
                // Back return here.
                getParentFragment().getChildFragmentManager().beginTransaction()
                        .replace(R.id.fragment_cus_root, FragmentCustAskForm.newInstance(null))
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null)
                        .commitAllowingStateLoss();

            }
            break;
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    private void doBindSubFaQList(ItemASK item) {

        //서브 정보 요청...
        MyVolley.init(getActivity());


        String url = null;

        Map<String,String > params = new HashMap<>();
        try {
            url =
                    "https://api.taxicall.example/jvregdriverfaqlist_URL.jsp";
            {
                /**
                 * @param encryption	값	1
                 * @param code	카테고리코드	encryption
                 * */
                params.put("encryption", "1");
                params.put("code", LocalEncrypter.returnEncryptURLCode(item.getCategorycode()));

                Log.log(getClass()," data ask " + new Gson().toJson(params));
            }

        }catch(Exception e) {
            Logging.TraceLog(getClass(), "Except " + e.getMessage());
        }



        StringRequest post_req2 = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.log(getClass(), "doBindSubFaQList...응답 .error. " + error.getMessage());
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
                    throws AuthFailureError {

                Log.log(getClass(), "POST params " + String.valueOf(params));

                return params;
            }
        };

        MyVolley.getRequestQueue().add(post_req2);

    }

    @Override
    public void APPOnHandlerEvent(Message msg) {

    }

    @Override
    public void APPOnReceivePacket(byte cType, byte[] bPacket, String packet) {

    }

    @Override
    public void OnEventAskClickItemListener(View v, ItemASKData item) {


        Log.log(getClass(),".....OnEventAskClickItemListener " + v);
        Log.log(getClass(),".....OnEventAskClickItemListener " + item);


        if(item==null)
            return;

        String jStr;

        try {
            Gson gson = new Gson();
            // The detail fragment gets the item as a JSON string argument rather than the object,
            // so it is rebuilt from that text.
            jStr = gson.toJson(item);

            // Using the parent's child manager puts the detail view in the same fragment_cus_root
            // container. Any exception during the swap is only logged.
            FragmentManager fm = getParentFragment().getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            {
                ft.replace(R.id.fragment_cus_root,FragmentCustAskView.newInstance(jStr));

                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null);

                ft.commitAllowingStateLoss();

            }

        } catch(Exception e) {
            Logging.TraceLog(getClass(), "Except " + e.getMessage());
        }
    }

}
