/*
 * Shows a customer FAQ screen. Once the activity exists, it wires the header buttons, fetches the
 * FAQ categories with a GET request and fills the category adapter. It then loads the first
 * category's questions with an encrypted POST request into the recycler list. Tapping the category
 * text opens a popup backed by that same adapter; picking an entry shows its text and reloads the
 * questions for it. The category adapter is the state shared between the fetch callback and the
 * popup, so the popup lists whatever the last category reply put there.
 */
package com.teltatra.incheonjavataxi.fra;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.log.Log;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListPopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltatra.incheonjavataxi.R;
import com.teltatra.incheonjavataxi.adapter.AdapterCusFaq;
import com.teltatra.incheonjavataxi.adapter.AdapterRecycleFAQList;
import com.teltatra.incheonjavataxi.item.http.ItemFAQ;
import com.teltatra.incheonjavataxi.item.http.ItemFAQData;
import com.teltatra.incheonjavataxi.item.http.ItemFAQDataGroup;
import com.teltatra.incheonjavataxi.item.http.ItemFAQGroup;
import com.teltatra.incheonjavataxi.util.LocalEncrypter;
import com.teltatra.incheonjavataxi.util.MyVolley;
import com.teltatra.incheonjavataxi.util.UI;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import util.Logging;
import util.UTILString;

public class FragmentCusFAQ extends FragmentRoot implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	private String mParam1;
	private String mParam2;
	private Context mComtext;

	/**
	 * Category list: cleared and refilled by the GET callback and reused as the popup's adapter,
	 * so the popup is empty until that reply has arrived.
	 */
	AdapterCusFaq mAdapter;
	/**
	 * Only the first argument is set here, so mParam2 read in onCreate stays null for fragments
	 * built through this factory.
	 */
	public static FragmentCusFAQ newInstance(String param1) {
		FragmentCusFAQ fragment = new FragmentCusFAQ();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mComtext = getContext();
		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_cus_faq, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		UI.bindTypePaceArray(
				getView(),
				R.id.textViewTitle,
				R.id.buttonPopClose,
				R.id.buttonCallPhone,
		R.id.buttonCusFaQ,
		R.id.buttonCusBoard,
		R.id.buttonPopClose,
		R.id.textCallGuide,
		R.id.textCallNumber,
		R.id.textCusFaQKind
		);

		// Every listed view sends taps to onClick below, which has cases only for buttonPopClose
		// and textCusFaQKind.
		UI.bindIdsOnClickEvent(getView(),this,R.id.buttonCallPhone,
				R.id.buttonCusFaQ,
				R.id.buttonCusBoard,
				R.id.buttonPopClose,
				R.id.textCusFaQKind
				);
		UI.bindText(getView(), R.id.textViewTitle, getString(R.string.button_cus_fq));
		mAdapter = new AdapterCusFaq(getActivity());
		// Found through the activity's view tree, which by this callback already contains this
		// fragment's inflated layout.
		RecyclerView faq_cardList = getActivity().findViewById(R.id.faq_cardList);
		faq_cardList.setHasFixedSize(true);
		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

		faq_cardList.setLayoutManager(mLayoutManager);
		MyVolley.init(getActivity());
		String url = null;
		// The category URL carries no device data; the catch branch's URL instead adds the device
		// number as a phone query parameter.
		try {
			url = String.format("https://java.service.example/jvregdriverfaqdiv_4.jsp");
		} catch (Exception e) {
			url = String.format("https://java.service.example/jvregdriverfaqdiv.jsp?phone=%s", UTILString.getDeviceCDMANumber(getActivity()));
		}
		Log.log(getClass(), "url: " + url);
		StringRequest request = new StringRequest(Request.Method.GET, url,
				new Response.Listener<java.lang.String>() {
					@Override
					public void onResponse(String response) {
						try {
							Log.log(getClass(), "ItemFAQGroup ...response " + response);
							// If parsing throws, the adapter keeps its old entries; if the
							// category list is null, the loop throws after clear() and the adapter
							// is left empty.
							ItemFAQGroup group = new Gson().fromJson(response, ItemFAQGroup.class);
							mAdapter.clear();
							for (ItemFAQ item : group.getCategory()) {
								mAdapter.add(item);
							}
							// Only the first category's questions load automatically;
							// textCusFaQKind keeps its layout text until the user picks an entry
							// from the popup.
							if (mAdapter.getCount() > 0) {
								ItemFAQ firstItem = mAdapter.getItem(0);
								doBindSubFaQList(firstItem);
							}
						} catch (Exception e) {
							Logging.TraceLog(getClass(), "Except " + e.getMessage());
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.log(getClass(), "onActivityCreated...응답 .error. " + error.getMessage());
					}
				}
		);
		MyVolley.getRequestQueue().add(request);
	}
	/**
	 * Posts the category code, encrypted, with an encryption flag of 1, then swaps the recycler's
	 * adapter for the returned questions; parse failures and network errors both install an empty
	 * adapter, so the previous category's questions disappear.
	 */
	private void doBindSubFaQList(ItemFAQ item) {
		MyVolley.init(getActivity());
		final Map<String, String> params = new HashMap<String, String>();
		// If encryption throws, the map holds only the flag and the request is still sent, without
		// a code.
		try {
			params.put("encryption", "1");
			params.put("code",  LocalEncrypter.returnEncryptURLCode(item.getCategorycode()));
			Log.log(getClass(), " data ask " + new Gson().toJson(params));
		} catch (Exception e) {
			Logging.TraceLog(getClass(), "Except " + e.getMessage());
		}
		StringRequest request = new StringRequest(Request.Method.POST, "https://java.service.example/jvregdriverfaqlist_4.jsp",
				new Response.Listener<java.lang.String>() {
					@Override
					public void onResponse(String response) {
						// The screen was closed before the reply came: nothing to show it on.
						if (getActivity() == null) return;
						RecyclerView faq_cardList = getActivity().findViewById(R.id.faq_cardList);
						ArrayList<ItemFAQData> dataList = new ArrayList<>();
						Log.log(getClass(), "ItemFAQDataGroup...response " + response);
						try {
							ItemFAQDataGroup list = new Gson().fromJson(response, ItemFAQDataGroup.class);
							faq_cardList.setAdapter(new AdapterRecycleFAQList(list.getList()));
						} catch (Exception e) {
							faq_cardList.setAdapter(new AdapterRecycleFAQList(dataList));
							Log.log(getClass(), "...오류 " + e.getMessage());
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.log(getClass(), "doBindSubFaQList ...오류 " + error.getMessage());
						// Same guard as the success path: once the screen is gone there is no list
						// to clear.
						if (getActivity() == null) return;
						RecyclerView faq_cardList = getActivity().findViewById(R.id.faq_cardList);
						ArrayList<ItemFAQData> dataList = new ArrayList<>();
						faq_cardList.setAdapter(new AdapterRecycleFAQList(dataList));

					}
				}
		) {
			// Volley reads the form body from this override; the map is captured from the
			// enclosing call, so each request sends its own category's code.
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Log.log(getClass(), "POST params " + String.valueOf(params));
				return params;
			}
		};
		MyVolley.getRequestQueue().add(request);
	}

	/**
	 * Left empty: this screen reacts to no handler messages.
	 */
	@Override
	public void APPOnHandlerEvent(Message message) {

	}

	/**
	 * Left empty: no packets are handled here.
	 */
	@Override
	public void APPOnReceivePacket(byte command, byte[] data, String jsonString) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.buttonPopClose:
				// Pops the parent fragment's child back stack, not this fragment's own;
				// getParentFragment() returns null when the screen has no parent fragment.
				getParentFragment().getChildFragmentManager().popBackStack();
				break;
			case R.id.textCusFaQKind:
				// The popup is as wide as the tapped text, anchored under it, modal, and lists the
				// same adapter the GET reply filled.
				final ListPopupWindow listPopupWindow = new ListPopupWindow(getActivity());
				listPopupWindow.setWidth(v.getWidth());
				listPopupWindow.setAdapter(mAdapter);
				listPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
				listPopupWindow.setModal(true);
				listPopupWindow.setAnchorView(v);
				listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Selecting an entry shows its contents text, keeps the chosen item as the
						// view's tag and reloads the question list for its category code.
						listPopupWindow.dismiss();
						ItemFAQ item = mAdapter.getItem(position);
						UI.bindText(getView(), R.id.textCusFaQKind, item.getContents());
						getView().findViewById(R.id.textCusFaQKind).setTag(item);
						doBindSubFaQList(item);
					}
				});
				listPopupWindow.show();

				// ListPopupWindow builds its list view only when shown, so the divider can be set
				// only after show(); the null check covers a popup without a list view.
				if (listPopupWindow.getListView() != null) {
					listPopupWindow.getListView().setDivider(getResources().getDrawable(R.drawable.img_line));
				}
				break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	}

}
