/*
 * Shows the customer-center menu with the center's phone number, read from stored ItemCenter JSON.
 * Taps either send logs through SendLog, place a call to the center, or open the FAQ or
 * FragmentCusAsk in the parent fragment's fragment_cus_root container with a back-stack entry.
 * Close goes back through the activity. SendLog is created in onAttach, before any view exists, so
 * it is ready when the buttons are wired in onActivityCreated.
 */
package com.teltatra.incheonjavataxi.fra;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.fragment.app.FragmentTransaction;

import com.teltatra.incheonjavataxi.R;
import com.teltatra.incheonjavataxi.item.ItemCenter;
import com.teltatra.incheonjavataxi.util.UI;
import com.google.gson.Gson;

import util.Logging;
import util.SendLog;
import util.UTILConfig;

public class FragmentCusCenter extends FragmentRoot implements
		View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private String mParam1;
	private String mParam2;

	/**
	 * Created once per attach and used only by the send-log button.
	 */
	private SendLog sendLog;

	public static FragmentCusCenter newInstance(String param1) {
		FragmentCusCenter fragment = new FragmentCusCenter();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		fragment.setArguments(args);
		return fragment;
	}

	public FragmentCusCenter() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// getActivity() is already set once super.onAttach returns, so SendLog gets the host
		// activity.
		sendLog = new SendLog(getActivity());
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
	public void APPOnHandlerEvent(Message msg) {}

	@Override
	public void APPOnReceivePacket(byte cType, byte[] bPacket, String packet) {}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		ViewGroup vCont = (ViewGroup) getView();

		vCont.removeAllViewsInLayout();

		vCont.addView(onCreateView(getActivity().getLayoutInflater(), vCont, null));

		onActivityCreated(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_cuscenter, container, false);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		UI.bindTypePaceArray(getView(),
				R.id.textViewTitle,
				R.id.buttonPopClose,
				R.id.textViewTitle,

				R.id.buttonCusFaQ, R.id.buttonCusBoard,
				R.id.buttonPopClose,
				R.id.textCallGuide,
				R.id.textCallNumber,
				R.id.textViewMenuLeft,
				R.id.btnCallQuest,
				R.id.btnSendLog

		);

		UI.bindText(getView(), R.id.textViewTitle, getString(R.string.text_cus_title));

		int orientation = this.getResources().getConfiguration().orientation;

		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			UI.bindText(getView(), R.id.textViewTitle, getString(R.string.text_cus_title));
		} else {
			UI.bindText(getView(), R.id.textViewTitle, getString(R.string.text_cus_title));
		}

		UI.bindText(getView(), R.id.textViewTitle, getString(R.string.text_cus_title));

		try {

			// If no ItemCenter JSON is stored, Gson yields null and the number is not shown.
			// Malformed JSON throws and is only logged.
			String jStr = UTILConfig.ONConfGetDataJsonStringByClassName(getActivity(), ItemCenter.class);

			Gson gson = new Gson();

			ItemCenter center = gson.fromJson(jStr, ItemCenter.class);

			if (center != null) {
				UI.bindText(getView(), R.id.textCallNumber,
						center.getCenterTEL() 
				);
			}
		} catch (Exception e) {
			Logging.TraceLog(getClass(), "Except " + e.getMessage());
		}

		UI.bindIdsOnClickEvent(getView(), this,
				R.id.btnCallQuest, R.id.buttonCusFaQ, R.id.buttonCusBoard, R.id.buttonPopClose, R.id.btnSendLog);
	}

	/**
	 * 센터에 문의..
	 **/
	private void doCallCenterPhone() {

		try {
			String jStr = UTILConfig.ONConfGetDataJsonStringByClassName(getActivity(), ItemCenter.class);
			{
				Gson gson = new Gson();
				ItemCenter center = gson.fromJson(jStr, ItemCenter.class);

				if (center != null && !TextUtils.isEmpty(center.getCenterTEL())) {
					// ACTION_CALL starts the call without showing the dialer first. Without the
					// phone permission, startActivity throws and the catch below only logs it.
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + center.getCenterTEL()));
					// Starts the call in a new task rather than in this activity's task.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}
		} catch (Exception e) {
			Logging.TraceLog(getClass(), "Except " + e.getMessage());
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btnSendLog: { // 로그 전송
			sendLog.GoEmail();
		}
			break;
		case R.id.btnCallQuest: { // 전화 문의
			doCallCenterPhone();
		}
			break;
		case R.id.buttonCusFaQ: { // 자주하는 질문
			// Fragment를 변경합니다. childFragmentManager를 사용합니다.
			getParentFragment().getChildFragmentManager().beginTransaction()
					.replace(R.id.fragment_cus_root, FragmentCusFAQ.newInstance(null))
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null)
					.commitAllowingStateLoss();
		}
			break;
		case R.id.buttonCusBoard: { // 1:1 게시판
			// Fragment를 변경합니다. childFragmentManager를 사용합니다.
			getParentFragment().getChildFragmentManager().beginTransaction()
					.replace(R.id.fragment_cus_root, FragmentCusAsk.newInstance(null))
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null)
					.commitAllowingStateLoss();
		}
			break;

		case R.id.buttonPopClose: { // 닫기
			getActivity().onBackPressed();
		}
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	}

}
