/*
 * Runs the driver login screen. When the activity is created it restores the stored active user
 * into the form and posts for the center list, falling back to a saved or built-in center.
 * Choosing a center makes the remote service connect to that center's host. Login then runs as a
 * chain of packets through APPOnReceivePacket: the login reply, PKCMD39, PKCMD42 and PKCMD13.
 * After that, handler message 240 fetches the driver profile over HTTP, and message 255 opens
 * MainActivity and finishes this activity.
 */
package com.teltatra.incheonjavataxi.fra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.log.Log;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltatra.incheonjavataxi.MainActivity;
import com.teltatra.incheonjavataxi.MyApplication;
import com.teltatra.incheonjavataxi.R;
import com.teltatra.incheonjavataxi.adapter.AdapterCenter;
import com.teltatra.incheonjavataxi.item.ItemCenter;
import com.teltatra.incheonjavataxi.item.LINKURL;
import com.teltatra.incheonjavataxi.item.http.ItemHttpCenters;
import com.teltatra.incheonjavataxi.item.http.ItemHttpDriverInfo;
import com.teltatra.incheonjavataxi.util.LocalEncrypter;
import com.teltatra.incheonjavataxi.util.MyVolley;
import com.teltatra.incheonjavataxi.util.UI;
import com.brivaza.aidl.service.GPSManager;
import com.brivaza.dao.DAOUser;
import com.brivaza.dao.DatabaseHelper;
import com.brivaza.packet.PKCMD13;
import com.brivaza.packet.PKCMD13CB;
import com.brivaza.packet.PKCMD39;
import com.brivaza.packet.PKCMD39CB;
import com.brivaza.packet.PKCMD42;
import com.brivaza.packet.PKCMD44;
import com.brivaza.packet.PKCMD44CB;
import com.brivaza.packet.PKService;
import com.brivaza.packet.data.ENUiSate;
import com.brivaza.packet.data.EnumCarState;
import com.brivaza.packet.data.ItemSateRoot;
import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import util.Logging;
import util.SendLog;
import util.UTILConfig;
import util.UTILString;

/**
 * A simple {@link Fragment} subclass. Use the
 * {@link FragmentLogin#newInstance} factory method to create an instance of
 * this fragment.
 */
public class FragmentLogin extends FragmentRoot implements View.OnClickListener, View.OnTouchListener, FraDialogConfirm.FraDialogEventListener {

	private static final int PLUS_ONE_REQUEST_CODE = 0;
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	/**
	 * Tag used only by the Log.w call in onDestroy; every other log call passes getClass()
	 * instead.
	 */
	private String TAG = "FragmentLogin";

	private TextView textViewChoicdArea = null;
	/**
	 * Holds the centers from the center-list response and backs the popup opened from
	 * textViewChoicdArea, which stays closed while the adapter is empty.
	 */
	AdapterCenter mAdapter = null;
	/**
	 * The stored user whose active flag was set, picked up in onActivityCreated; stays null when
	 * no stored row is active, which turns auto-login off in APPAlertUISate.
	 */
	DAOUser mDaoUser = null;
	/**
	 * Starts true and is cleared by the first login attempt, so APPAlertUISate fires auto-login at
	 * most once per fragment instance even if the connect state repeats.
	 */
	boolean loginAutotry = true;
	private SendLog sendLog;

	/**
	 * @return A new instance of fragment FragmentLogin.
	 */
	public static FragmentLogin newInstance() {
		return new FragmentLogin();
	}

	public FragmentLogin() {
		// Required empty public constructor
	}

	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Rebuilds the view tree in place instead of letting the activity restart. Replaying
		// onActivityCreated(null) rebinds every listener, reloads the stored user and posts the
		// center-list request again.
		Log.log(getClass(), "orientation: " + newConfig.orientation);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		ViewGroup content = (ViewGroup) this.getView();
		// Clears the old views first so the newly inflated layout is not added next to the
		// previous one.
		content.removeAllViewsInLayout();
		View layout = onCreateView(getActivity().getLayoutInflater(), content, null);
		content.addView(layout);
		onActivityCreated(null);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		sendLog = new SendLog(this.getActivity());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_fragment_login, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		MyApplication myContext = (MyApplication)getActivity().getApplicationContext();
		// Sets the application's pause flags when the form is built; onStop sets setPause back to
		// false.
		myContext.setPause(true);
		myContext.setPPause(false);
		
		// Created before the HTTP request below, because the response listener fills this adapter.
		mAdapter = new AdapterCenter(getActivity());
		
		getView().findViewById(R.id.buttonLogin).setOnClickListener(this);
		UI.bindTextViewUnderLine(getView(), R.id.textViewLoginSignUp);
		UI.bindOnClickEvent(getView(), R.id.textIntroForDrive, this);
		UI.bindOnClickEvent(getView(), R.id.textViewLoginSignUp, this);
		UI.bindOnClickEvent(getView(), R.id.textViewChoicdArea, this);
		

		UI.bindTypePaceArray(getView()
				, R.id.textViewChoicdArea
				, R.id.buttonLogin
				, R.id.textToggleAutoLogio
				, R.id.textViewLoginSignUp
				, R.id.textIntroForDrive
				, R.id.editTextId
				, R.id.editTextPassWd);
		
		textViewChoicdArea = (TextView)getView().findViewById(R.id.textViewChoicdArea);
		
		
		
		// Walks every stored user. The active one fills the id, password and auto-login controls.
		// Every other row has its active and auto-login flags cleared and is written back, so at
		// most the active row can trigger auto-login.
		try {
			DatabaseHelper helperUser = DatabaseHelper.getHelper(getActivity());
			Dao<DAOUser, Integer> daoUser = helperUser.getDaoUser();
			if ( daoUser != null )
			{
				Log.log(getClass(), "onActivityCreated USER CNT " + daoUser.countOf());
				for(DAOUser user : daoUser.queryForAll())
				{
					Log.log(getClass(), "onActivityCreated USER "+user.toString()+"\t...user.isAutoLogin()"+user.isAutoLogin() +"...user.isActive()"+user.isActive());
					if ( user.isActive() )		//할당된 거 자동로그인 플래그만 가져온다 설정 내용
					{
						mDaoUser = user;
						// 로그인 플래그에 따라서 패스워드를 지우던지, 입력해주던지 한다.
						UI.bindText(getView(), R.id.editTextId, String.valueOf(user.getUserId()));
						// A stored password of 0 or less shows as an empty field. Even a positive
						// password is blanked when auto-login is off: with pass 1234 and
						// isAutoLogin() false, the field ends up empty.
						if ( user.getUserPass() > 0 )	UI.bindText(getView(), R.id.editTextPassWd, String.valueOf(user.getUserPass()));
						else							UI.bindText(getView(), R.id.editTextPassWd, "");
						if ( !mDaoUser.isAutoLogin() )	{
							UI.bindText(getView(), R.id.editTextPassWd, "");
						}
						
						CheckBox checkBox = (CheckBox)getView().findViewById(R.id.buttonToggleAutoLogio);
						checkBox.setChecked(user.isAutoLogin());
					}
					else {
						user.setActive(false);		// 현재 할당되지 앖은 다른 유저들은 자동 로그인 설정값을 초기화 한다.
						user.setAutoLogin(false);
						daoUser.update(user);	//초기화된 설정값을 다시 디비에 적용한다.
					}
				}
			}
		} catch (Exception e) {
        	Logging.TraceLog(getClass(), "onActivityCreated USER except "+e.getMessage());
		}
		
    	// Builds the POST form for the center list. The center id is sent through LocalEncrypter,
    	// and if building the form throws, strUrl stays null.
    	String strUrl = null;
		Map<String, String> params = new HashMap<String, String>();
		try {
			strUrl = "https://api.example/jbcenterlist_4.jsp";
			params.put("encryption", "1");
			params.put("cenid", LocalEncrypter.returnEncryptURLCode("02"));
			
			Log.log(getClass(), " data ask "+new Gson().toJson(params));
		} catch (Exception e) {
        	Logging.TraceLog(getClass(), "Except "+e.getMessage());
		}
	        
		// Sets up the shared request queue; executeRequestDriverInfoAndSave later calls
		// MyVolley.getRequestQueue without calling init, so it depends on this call.
		MyVolley.init(getActivity());
        RequestQueue queue = MyVolley.getRequestQueue();
        StringRequest myReq = new StringRequest(Request.Method.POST
        		, strUrl
        		, new Response.Listener<String>() {
        			@Override
					public void onResponse(String response) {
        				try {
							ItemHttpCenters mItemHttpCenters = new Gson().fromJson(response, ItemHttpCenters.class);
							// Replaces the adapter contents with the received list, then looks in
							// that same list for the center whose code is exactly "02".
							if ( mItemHttpCenters != null && mItemHttpCenters.getCenterlist() != null ) {
								mAdapter.clear();
								for(ItemCenter item : mItemHttpCenters.getCenterlist()) {
									mAdapter.add(item);
								}
								Log.log(getClass(), "onResponse CencterName Count="+mAdapter.getCount());
								mAdapter.notifyDataSetChanged();
								Log.log(getClass(), "mDaoUser: " +mDaoUser);
								
								boolean found = false;
								for(ItemCenter center : mItemHttpCenters.getCenterlist()) {
									try {
										if (StringUtils.equals("02", center.getCode())) {
											found = true;
											// The selected ItemCenter is kept as the view's tag.
											// doRunLoginStart refuses to log in without it, and
											// the login packet and the stored user take their
											// center code from it.
											textViewChoicdArea.setTag(center);
											textViewChoicdArea.setText(center.getCenterName());
											Logging.TraceLog(getClass(), "getCenterName= " + center.getCenterName());
											Logging.TraceLog(getClass(), "getCode= " + center.getCode());
											exeConnectCenterServer(center);
											try {
												String json = new Gson().toJson(center);
												// The found center is saved as JSON so that
												// roadCenter can reuse it when a later request
												// fails.
												UTILConfig.ONConfSaveDataJsonStringByClassName(getActivity(), ItemCenter.class, json);
											} catch (Exception e) {
												Logging.TraceLog(getClass(), "onResponse process item except " + e.getMessage());
												roadCenter();
											}
											break;
										}
									} catch (Exception e) {
							        	Logging.TraceLog(getClass(), "onResponse user except "+e.getMessage());
										// A failure while handling one entry falls back to
										// roadCenter and then keeps scanning the rest of the list.
										roadCenter();
									}
								}
								// A list without code "02" also falls back to roadCenter, as do a
								// null list, an unparsable body and a network error.
								if (!found) {
									roadCenter();
								}
							} 
						} catch (Exception e) {
				        	Logging.TraceLog(getClass(), "onResponse Except "+e.getMessage());
							roadCenter();
						}
					}
				}
        		, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						roadCenter();
						Log.log(getClass(), "onActivityCreated onErrorResponse " +error.getMessage());
					}
				})
		{
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };  
        queue.add(myReq);
		
		
        // Collects the screen size, density and pixel counts into a plain-text report shown in
        // textIntroTAXI.
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        
        StringBuffer sb = new StringBuffer();
        sb.append(String.format("display w=%d h=%d", width, height));
        
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
        
        float densityScale = displaymetrics.density;
        
        sb.append("---------------------");
        sb.append(String.format("\ndpi %f", densityScale));
        sb.append("ldpi (low) ~120dpi\n"
				+ "         mdpi (medium) ~160dpi\n"
				+ "         hdpi (high) ~240dpi\n"
				+ "         xhdpi (extra-high) ~320dpi\n"
				+ "         xxhdpi (extra-extra-high) ~480dpi\n"
				+ "         xxxhdpi (extra-extra-extra-high) ~640dpi");
        int density = displaymetrics.densityDpi;
        int widthPixels = displaymetrics.widthPixels;
        int heightPixels = displaymetrics.heightPixels;
        sb.append(String.format("\n density %d", density));
        sb.append(String.format("\n widthPixels %d\t heightPixels %d", widthPixels, heightPixels));
        
        UI.bindText(getView(), R.id.textIntroTAXI, sb.toString());
        
        // Touches on the root view reach onTouch, which hides the soft keyboard.
        getView().setOnTouchListener(this);
	}

	/**
	 * Sets the selected center without the network, from the JSON that exeConnectCenterServer or
	 * the center-list response last saved. When nothing is saved, or the saved text equals the
	 * fixed name string, it builds a center with code "02" and fixed name, host and phone values,
	 * then selects it and connects as a normal choice would.
	 */
	private void roadCenter() {
		String jCenter = UTILConfig.ONConfGetDataJsonStringByClassName(getActivity(), ItemCenter.class);
		ItemCenter item = new ItemCenter();
		
		Logging.TraceLog(getClass(), "json: " + jCenter);
		Logging.TraceLog(getClass(), "getContext(): " + getContext());
		
		if (jCenter != null && !jCenter.equalsIgnoreCase("자바택시")) {
			item = new Gson().fromJson(jCenter, ItemCenter.class);
		} else {
			item.setCenterName("예시콜");
			item.setCode("02");
			item.setCallondrive(false);
			item.setCenterIP("203.0.113.10");
			item.setCenterTEL("1500-0000");
		}
		
		try {
			textViewChoicdArea.setTag(item);
			Log.log(getClass(), "getCode: " + item.getCode());
			textViewChoicdArea.setText(item.getCenterName());
			exeConnectCenterServer(item);
		} catch (Exception e) {
			Logging.TraceLog(getClass(), "onResponse user except "+e.getMessage());
		}
	}
	
	/**
	 * Dispatches packets from the remote service by command byte. Each handled reply sends the
	 * next packet: the login reply leads to PKCMD39, its reply to PKCMD42, that reply to PKCMD13,
	 * and the PKCMD13 reply ends in handler message 240.
	 */
	@Override public void APPOnReceivePacket(byte order, byte[] data, String jsonData) {
		Logging.TraceLog(getClass(), "order: " + order); 

		// The login reply is parsed as PKCMD44CB, and the id and password are read back from the
		// form because the reply carries only the result.
		if(order == PKService.PK11CB.getCmd()) {
			EditText editTextId = (EditText)getView().findViewById(R.id.editTextId);
			EditText editTextPassWd = (EditText)getView().findViewById(R.id.editTextPassWd);
			String id = editTextId.getText().toString();
			String pass = editTextPassWd.getText().toString();
			Log.log(getClass(), "APPOnReceivePacket response "+jsonData);
			try {
				DAOUser user = null;
				try {
					 // A non-numeric id or a missing row leaves user null, and a new DAOUser is
					 // then created on success.
					 user = DAOUser.queryActivateUserByID(getActivity(), Integer.parseInt(id));
				} catch (Exception e) {
		        	Log.log(getClass(), "APPOnReceivePacket ActivateUserById Exception "+e.getMessage());
					user = null;
				}
				
				PKCMD44CB packetData = new Gson().fromJson(jsonData, PKCMD44CB.class);
				// A positive result means success, and that value is stored as the driver id. With
				// a zero or negative result the user is not saved and only the server message is
				// shown.
				if (packetData != null && packetData.getResult() > 0) {
					if (user == null)
						user = new DAOUser(getActivity());
					Log.log(getClass(), "APPOnReceivePacket LOGIN Result="+packetData.getResult()+", id="+id);
					// 로그인 했으니까. 디비에 넣어라..
					try {
						CheckBox checkBox = (CheckBox)getView().findViewById(R.id.buttonToggleAutoLogio);
			        	Log.log(getClass(), "APPOnReceivePacket buttonToggleAutoLogio "+checkBox.isChecked());
						user.setAutoLogin(checkBox.isChecked());
						// Integer.parseInt throws on a non-numeric id or password; the catch below
						// then shows the error text in a toast and no row is written.
						user.setUserId(Integer.parseInt(id));
						user.setUserPass(Integer.parseInt(pass));
						user.setDriverId(packetData.getResult());
						user.setActive(true);
						user.setCode((byte) 17);
						String code = "02";
						// The center code comes from the selected center's tag and falls back to
						// "02" when no center is tagged.
						if (textViewChoicdArea != null && textViewChoicdArea.getTag() != null) {
							ItemCenter itemCenter = (ItemCenter)textViewChoicdArea.getTag();
							itemCenter.getCode();
							user.setCenterCode(itemCenter.getCode());
							code = itemCenter.getCode();
						} else {
							user.setCenterCode("02");
						}
						
						DatabaseHelper helperUser = DatabaseHelper.getHelper(getActivity());
						Dao<DAOUser, Integer> daoUser = helperUser.getDaoUser();
						if ( daoUser != null ) {
							Log.log(getClass(), "APPOnReceivePacket USER Countof "+daoUser.countOf());
							// Every stored row is deactivated before this user is saved with
							// active set, so this user is left as the only active row for
							// queryActivateUser below.
							for(DAOUser someuser : daoUser.queryForAll()) {
								someuser.setActive(false);
								daoUser.update(someuser);
							}
						}
						Log.log(getClass(), "itemCenter.getCode(): " + code);
						UTILConfig.ONSaveCenterInfo(getActivity(), code);
						// An id greater than 0 marks a row that already exists in the table and is
						// updated; otherwise a new row is created.
						Log.log(getClass(), "APPOnReceivePacket daoUser  user "+user.isAutoLogin());
						// 자동로그인 플래그값을 반영한다.
						if ( user.getId() > 0 ) {
							daoUser.update(user);
							Log.log(getClass(), "APPOnReceivePacket update user "+user.getUserId());
						}
						else {
							daoUser.create(user);
							Log.log(getClass(), "APPOnReceivePacket create user "+user.getUserId());
						}
						user = DAOUser.queryActivateUser(getActivity());
						Log.log(getClass(), "APPOnReceivePacket LOGIN..DriverId is "+user.getDriverId()+", userID is "+user.getUserId());
						if ( daoUser != null ) {
							Log.log(getClass(), "APPOnReceivePacket USER countof(2) "+daoUser.countOf());
							for(DAOUser someuser : daoUser.queryForAll()) {
								Log.log(getClass(), "APPOnReceivePacket LOGIN..USERS "+someuser.getUserId()+"["+someuser.isActive()+"]\t resultid: "+someuser.getDriverId()+"]\t 22 CenterCode: "+someuser.getCenterCode());
							}
						}
						
						Logging.TraceLog(getClass(), "getIsAggreeLocationUse= " + packetData.getIsAggreeLocationUse());
						Log.log(getClass(), "getIsCancleSec= " + packetData.getIsCancleSec());
						// Stores the cancel seconds in the shared static and sets the
						// application's auto-login flag. APPAlertUISate reads that flag so it does
						// not start another login.
						MyApplication.cancleSec = packetData.getIsCancleSec();
						((MyApplication) getActivity().getApplicationContext()).setflagAutoLogin(true);
						Log.log(getClass(), "cancleSec= " + MyApplication.cancleSec);
						//	39번 보내야 한다.
						// 39 앱버전 전송
						if ( packetData.getIsAggreeLocationUse()==1 		//위치정보제공동의
								&& packetData.getIsAggreePrivateInfoUse()==1 //개인정보사용동의
								&& packetData.getIsAggreeService()==1 ) //서비스동의 
						{
							// Only a driver who has accepted all three agreements gets PKCMD39,
							// which carries the app version followed by the SDK level (name "_"
							// SDK_INT). A value other than 1 for any agreement opens
							// FragmentSignUp on the back stack instead.
							PKCMD39 pk39 = new PKCMD39();
							pk39.setDriverId(packetData.getResult());
							String appver = MyApplication.getAppVersionName(getContext()) + "_" + Build.VERSION.SDK_INT;
							byte[] sendData = null;
							
							HashMap<String, Object>	mKeyValue = null;
							mKeyValue = new HashMap<String, Object>();
							mKeyValue.put("APP_VER", appver);
							sendData = pk39.composePacketByOder(getActivity(), mKeyValue);

							getRemoteServiceListener().RemoteServiceDirectSend(sendData);
							Log.log(getClass(), "[send39]");

						} else {
							FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
							fragmentTransaction.replace(R.id.container, new FragmentSignUp());
							fragmentTransaction.addToBackStack(null);
							fragmentTransaction.commit();
						}
					}	catch (SQLException e) {
						Log.log(getClass(), "APPOnReceivePacket SQLExcept "+e.getMessage());
						Toast.makeText(getActivity(), "오류es..."+e.getMessage(), Toast.LENGTH_LONG).show();
					} catch (Exception e) {
						Log.log(getClass(), "APPOnReceivePacket inner Except "+e.getMessage());
						Toast.makeText(getActivity(), "오류..."+e.getMessage(), Toast.LENGTH_LONG).show();
					}
				} else {
					if ( packetData != null && packetData.getResult() <= 0 && packetData.getMessage() != null && packetData.getMessage().length > 0 ) {
						try {
				        	// The message bytes are turned into text by UTILString.getStringEUCKR
				        	// before being shown; an empty or null message shows nothing.
				        	UI.showToast(getActivity(), "", UTILString.getStringEUCKR(packetData.getMessage()), 0);
						} catch (Exception e) {
				        	Logging.TraceLog(getClass(), "APPOnReceivePacket showtoast Exception "+e.getMessage());
						}
					}
				}
			} catch (Exception e) {
	        	Logging.TraceLog(getClass(), "APPOnReceivePacket order=0x11 except "+e.getMessage());
			}
		} else if(order == PKService.PK39CB.getCmd()) {
			try {
				PKCMD39CB mCMD39R = null;
				Gson gson = new Gson();
				// The raw reply JSON is saved under the PKCMD39CB class name for later reads, and
				// the report periods from it are stored as milliseconds in MainActivity statics.
				mCMD39R = gson.fromJson(jsonData, PKCMD39CB.class);
				UTILConfig.ONConfSaveDataJsonStringByClassName(getActivity(), PKCMD39CB.class, jsonData);
				Logging.TraceLog(getClass(), "getAllocwaitavable: " + mCMD39R.getAllocwaitavable());
				Log.log(getClass(), "getCicleempCar: " + mCMD39R.getCicleempCar());
				Log.log(getClass(), "getCiclerealCar: " + mCMD39R.getCiclerealCar());

				// Both periods come in seconds and are multiplied by 1000; for example a value of
				// 30 becomes 30000 ms.
				MainActivity.VALUE_SCHEDULE_REPORT = mCMD39R.getCicleempCar() * 1000; //빈차일 때 보고주기(초단위)
				MainActivity.VALUE_SCHEDULE_REPORT_DRIVE = mCMD39R.getCiclerealCar() * 1000; //실차일 때 보고주기(초단위)

				//실차 보고 주기값이 10초 미만일경우 대기상태 보고주기를 실차 보고 주기값으로 변경해준다.
				if (MainActivity.VALUE_SCHEDULE_REPORT_DRIVE < 10000) {
					// A drive period under 10000 ms also becomes the wait period: a drive value of
					// 5 gives 5000 ms for both. At 10 seconds or more the wait period is left as
					// it was.
					MainActivity.VALUE_SCHEDULE_REPORT_WAIT = MainActivity.VALUE_SCHEDULE_REPORT_DRIVE;
				}
				
				// A zero flag skips PKCMD42 and goes straight to the driver-info step with message
				// 240. Otherwise PKCMD42 is sent, and only when an active user exists.
				if ( mCMD39R.getAllocwaitavable() == 0 ) {		//대기요금존 대기불가
					getmHandler().sendEmptyMessage(240);
				} else {
					DAOUser user = DAOUser.queryActivateUser(getActivity());
					if ( user != null ) {
						byte[] sendData = null;
						PKCMD42 pk42	= new PKCMD42();
						pk42.setDriverId(user.getDriverId());
						sendData = pk42.composePacketByOder(getActivity(), null);
						getRemoteServiceListener().RemoteServiceDirectSend(sendData);
						Log.log(getClass(), "[send42]");
					}
				}
			} catch (Exception e) {
	        	Logging.TraceLog(getClass(), "APPOnReceivePacket order=0x39 except "+e.getMessage());
			}
		} else if(order == PKService.PK42CB.getCmd()) {
			try {
				byte[] sendData = null;
				// The stored car state is reset to CAR_STATE_TMPCAR before PKCMD13 asks the server
				// for the current state.
				DAOUser.queryUpdateCarState(getActivity(), EnumCarState.CAR_STATE_TMPCAR);
				PKCMD13 pk13	= new PKCMD13();
				sendData = pk13.composePacketByOder(getActivity(), null);
				getRemoteServiceListener().RemoteServiceDirectSend(sendData);
				Log.log(getClass(), "[send13]: " + sendData);
			} catch (Exception e) {
	        	Logging.TraceLog(getClass(), "APPOnReceivePacket order=0x42 except "+e.getMessage());
			}
		} else if(order == PKService.PK13CB.getCmd()) {
			Log.log(getClass(), " 0x13 상태조회 내 상태값은");
			// Relies on the active user saved in the login step, since its car state is read here.
			DAOUser user = DAOUser.queryActivateUser(getActivity());
			PKCMD13CB mCMD13R = new Gson().fromJson(jsonData, PKCMD13CB.class);
			Log.log(getClass(), "APPOnReceivePacket order=0x13 data=" + jsonData 
					+ ", userstate(0x01이 아니면 모두 정지유저임)=" +mCMD13R.getUserState()
					+ ", AllocIndex=" +mCMD13R.getAllocIndex()
					+ ", Carstate="   +mCMD13R.getCarstate()
					+ ", 현재 디비에 저장된 카스테이트="  +user.getCarState());
			
			// The stored code is mapped to an enum value and defaults to CAR_STATE_TMPCAR when no
			// value matches.
			EnumCarState dbSate = EnumCarState.CAR_STATE_TMPCAR;
			for ( EnumCarState state : EnumCarState.values() ) if ( state.getCode() == user.getCarState() ) dbSate = state;
			// 수신한 차량 상태 코드에 해당하는 상태를 찾아 단말 DB에 반영한다.
			for ( EnumCarState state : EnumCarState.values() ) {
				if ( state.getCode() == mCMD13R.getCarstate() ) {
					EnumCarState itemstate = state;
					Log.log(getClass(), "APPOnReceivePacket order=0x13 state."+state+":\t"+state.getState());
					// A received state that is neither TMPCAR nor ONDRIVE is replaced by TMPCAR
					// while the stored state is STARTOFF or LOGOFF. In every other case the
					// received state is written as it is, and a code with no matching enum value
					// leaves the database untouched.
					if ( itemstate.getCode() != EnumCarState.CAR_STATE_TMPCAR.getCode()
							&& itemstate.getCode() != EnumCarState.CAR_STATE_ONDRIVE.getCode()
							&& dbSate.getCode() != EnumCarState.CAR_WAIT.getCode()
							&& (dbSate.getCode() == EnumCarState.CAR_STARTOFF.getCode() || dbSate.getCode() == EnumCarState.CAR_LOGOFF.getCode()) ) {
						DAOUser.queryUpdateCarState(getActivity(), EnumCarState.CAR_STATE_TMPCAR);
						itemstate = EnumCarState.CAR_STATE_TMPCAR;
					}
					DAOUser.queryUpdateCarState(getActivity(), itemstate);
					break;
				}
			}
			// Sent whether or not the state matched, so the driver-info request always follows the
			// PKCMD13 reply.
			getmHandler().sendEmptyMessage(240);
		}
	}

	@Override public void onClick(View v) {
		// Every click, including center selection and sign-up, is refused while
		// UTILString.getDeviceCDMANumber returns an empty value.
		if ( StringUtils.isEmpty(UTILString.getDeviceCDMANumber(getActivity())) ) {
			Toast.makeText(getActivity(), "폰번호가 없습니다\n서비스폰만 사용가능 합니다.", Toast.LENGTH_SHORT).show();
			return;
		}
		
		switch (v.getId()) {
			case R.id.buttonLogin:
				doRunLoginStart();
				break;
			case R.id.textViewLoginSignUp : {
				getActivity().getSupportFragmentManager().beginTransaction()
						.add(R.id.container, FragmentWebLink.newInstance(LINKURL.SIGNUPpage.getUrl(), LINKURL.SIGNUPpage.getTitle())
								, FragmentWebLink.class.getName()).addToBackStack(null).commit();
				break;
			}
			case R.id.textIntroForDrive:
				sendLog.GoEmail();
				break;
			case R.id.textViewChoicdArea : {
				FragmentActivity host = getActivity();
				if ( host == null )	break;
				// Opens nothing until the center-list response has filled the adapter.
				if ( mAdapter == null || mAdapter.getCount() <= 0 )	break;
				
				final ListPopupWindow popup = new ListPopupWindow(host);
				AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
					@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						ItemCenter itemCenterCenterName = (ItemCenter) parent.getItemAtPosition(position);
						if ( getView() == null )	return;
						
						textViewChoicdArea.setText(itemCenterCenterName.getCenterName());
						textViewChoicdArea.setTag(itemCenterCenterName);
						Logging.TraceLog(getClass(), "itemCenterCenterName= " + itemCenterCenterName.getCenterName());
						
						// Picking a center connects to it at once, and exeConnectCenterServer
						// saves it as the center roadCenter reuses later.
						exeConnectCenterServer(itemCenterCenterName);
						popup.dismiss();
					}
				};
				
				// The popup takes the clicked view's width and is modal, so the list lines up
				// under the field and touches outside it close the list.
				popup.setWidth(v.getWidth());
				
				popup.setAdapter(mAdapter);
				popup.setModal(true);
				
				// 앵커 지정하면 anchor.getRootView()로부터 윈도우 토큰을 얻어 붙인다.
				popup.setAnchorView(v);
				popup.setOnItemClickListener(onItemClickListener);
				
				if (popup.getListView() != null) {
					popup.getListView().setDivider(getResources().getDrawable(R.drawable.img_line));
				}
				// popup 리스트 선보임.
				popup.show();
			}
			break;
		}
	}

	private void doRunLoginStart() {
		String gcmKey = "";
		// Builds and sends the login packet. GPS must be on, and the id, password and a tagged
		// center must all be present, before anything is sent.
		Log.log(getClass(), "doRunLoginStart 로그인시도합니다.. "+mDaoUser);
		if (  mDaoUser != null )	Log.log(getClass(), "doRunLoginStart mDaoUser.isAutoLogin().."+mDaoUser.isAutoLogin());
		// With GPS off, doGpsCheck has already shown its dialog, so this method just returns.
		if ( doGpsCheck() == false )	return;
		Log.log(getClass(), "doRunLoginStart GpsCheck Pass");
		
		try {
			PKCMD44 codeData 	= new PKCMD44();
			EditText editTextId = (EditText)getView().findViewById(R.id.editTextId);
			EditText editTextPassWd = (EditText)getView().findViewById(R.id.editTextPassWd);
			String id = editTextId.getText().toString();
			String pass = editTextPassWd.getText().toString();
			// Checks the fields in order (id, then password, then center), and only the first
			// missing one is reported.
			if ( id == null || "".equals(id) || id.length() <= 0 ) {
				UI.toast(getActivity(), getString(R.string.text_login_neeid));
				editTextId.requestFocus();
				return;
			}
			else if ( pass == null || "".equals(pass) || pass.length() <= 0 ) {
				UI.toast(getActivity(), getString(R.string.text_login_need_pass));
				return;
			}
			else if ( textViewChoicdArea == null || textViewChoicdArea.getTag() == null ) {
				UI.toast(getActivity(), getString(R.string.text_login_need_center));
				return;
			}
			
			if ( !StringUtils.isEmpty("gcmKey") )	gcmKey = "gcmKey";
			if (gcmKey.contains("NG"))	Logging.TraceLog(getClass(), "gcmKey: "+gcmKey);
			// Any "NG" in any letter case becomes "MG", and the length field is set to the byte
			// count of the result.
			gcmKey = gcmKey.replaceAll("(?i)NG", "MG");
			
			codeData.setGcmkey(gcmKey.getBytes());
			codeData.setSizeofgcm((short)codeData.getGcmkey().length);
			// The driver id is 0 because the server assigns it in the login reply.
			codeData.setDriverId(0);
			codeData.setUserid(Integer.parseInt(id));
			codeData.setUserpasswd(Integer.parseInt(pass));
				if (textViewChoicdArea != null && textViewChoicdArea.getTag() != null ) {
					ItemCenter itemCenter = (ItemCenter)textViewChoicdArea.getTag();
					itemCenter.getCode();
					codeData.setCentercd(itemCenter.getCode().getBytes());
				}
			
			Logging.TraceLog(getClass(), "LoginStart DriverId=" + codeData.getDriverId() + ", id="+id);
			
			// Packet bytes are built from the fields set above.
			byte[] total = codeData.composePacketByOder(getActivity(), null);
			
			// 패킷이 선언된 데이터 길이보다 길면 그 길이만큼 잘라낸다.
			if (total.length>codeData.getDataLen()) {
				// A built packet longer than getDataLen is cut to that length, keeping the leading
				// bytes: 120 bytes with a declared length of 100 keeps bytes 0 to 99.
				Log.log(getClass(), "doRunLoginStart Length(Class:byteArray) : "+codeData.getDataLen()+":"+total.length
										+", Data : "+total.toString());
				byte[] data = new byte[total.length]; 
				byte[] target = total.clone();
				int len = codeData.getDataLen();
				total = new byte[len];
				for (int x=0; x<len; x++) {
					total[x] = target[x];
				}
			}
			
			// The send result is only logged; the progress dialog is shown and loginAutotry is
			// cleared either way.
			if ( getRemoteServiceListener().RemoteServiceDirectSend(total) ) {
				Log.log(getClass(), "[send11] Sucess (" +total+")");
			}
			else {
				Log.log(getClass(), "[send11] Fail (" +total+")");
			}
			try {
				FraLoginLoading.showDialogProgress(getActivity().getSupportFragmentManager(), (byte) 17);
			} catch (Exception e) {
				Logging.TraceLog(getClass(), "showDialogProgress Except " + e.getMessage());
			}
			loginAutotry = false;
		}catch (Exception e) {
        	Logging.TraceLog(getClass(), "doRunLoginStart Except "+e.getMessage());
		}
	}
	
	private void exeConnectCenterServer(final ItemCenter itemCenter) {
		// 설치된 앱이 있는 지 패키지명으로 찾는다.
		List<String> blackAppList = new ArrayList<String>();
		// Checks each package in the center's applist against the installed apps. getPackageInfo
		// throws for a package that is not installed, so only installed ones reach the match below
		// and add their label.
		if ( itemCenter.getApplist() != null ) {
			for(String forbiddenPackage : itemCenter.getApplist()) {
				Log.log(getClass(), "exeConnectCenterServer 금지된 앱목록"+forbiddenPackage);
				try {
					PackageManager pm = getActivity().getPackageManager();
					ApplicationInfo applicationInfo = pm.getPackageInfo(forbiddenPackage.trim(), PackageManager.GET_META_DATA).applicationInfo;
					String packageName = applicationInfo.packageName;
					if ( packageName.equals(forbiddenPackage) ) {
						Log.log(getClass(), "exeConnectCenterServer 금지된 앱목록 검색 지워야함"+packageName);
						CharSequence appName = applicationInfo.loadLabel(pm);
						blackAppList.add(appName.toString());
					} 
				} catch (Exception e) {
		        	Logging.TraceLog(getClass(), "exeConnectCenterServer 지된 앱목록 검색 지워야함 Exept"+e.getMessage());
				}
			}
			
			// 금지된 앱이 설치되어 있으면 경고창을 띄우고 센터 접속을 하지 않는다.
			if ( blackAppList.size() > 0 ) {
				// Joins the labels with a comma after each name, for example "A,B,". While the
				// dialog is shown the connection step is skipped.
				String strAppNameListSlipr = "";
				Iterator<String> blackiter = blackAppList.iterator();
				while(blackiter.hasNext()) {
					strAppNameListSlipr += blackiter.next()+",";
				}
				
				String msg = String.format("해당앱[%s]\n 삭제후 이용 가능합니다", strAppNameListSlipr);
				FraDialogConfirmForddenPackage.showDialogProgress(getActivity().getSupportFragmentManager(), msg).setFraDialogEventListener(this);
				return;
			}
		}
		
		// Stops when the fragment is detached, since both runOnUiThread and the save below need
		// the activity.
		if ( getActivity() == null )	return;
		
		getActivity().runOnUiThread(new Runnable() {
			@Override public void run() {
				try {
					String host = itemCenter.getCenterIP();
					Log.log(getClass(), "exeConnectCenterServer thread host="+host+", getRemoteServiceListener="+getRemoteServiceListener());
					try {
						// Hands the center's host string to the remote service through basicTypes
						// with command 0xff04. The center is saved as JSON only after that call
						// returns without throwing.
						getRemoteServiceListener().RemoteServiceGetInter().basicTypes(0xff04
																					, 0
																					, false
																					, 0
																					, 0
																					, host);
						
						String json = new Gson().toJson(itemCenter);
						UTILConfig.ONConfSaveDataJsonStringByClassName(getActivity(), ItemCenter.class, json);
					} catch (Exception e) {
			        	Log.log(getClass(), "exeConnectCenterServer thread inner Except "+e.getMessage());
					}
				} catch (Exception e) {
		        	Logging.TraceLog(getClass(), "exeConnectCenterServer thread Except "+e.getMessage());
				}
			}
		});
	}
	
	@Override public void onDestroy() {
		super.onDestroy();
		Log.w(TAG, "onDestroy() ");
		
	}

	@Override
	public void APPOnHandlerEvent(Message msg) {
		// Drops handler messages that arrive after the activity is gone or finishing, and prints a
		// stack trace to show where they were sent from.
		Activity hostActivity = getActivity();
		if ( hostActivity == null ) {
	        new Exception().printStackTrace();
			return;
		}
		if ( hostActivity.isFinishing() ) {
	        new Exception().printStackTrace();
			return;
		}
		
		Log.log(getClass(), "msg.what: " + msg.what);
		
		switch (msg.what) {
			case 255:	//로그인
				Logging.TraceLog(getClass(), "startActivity MainActivity 0xFF: ");
				// Message 255 ends the login flow: MainActivity opens with CLEAR_TOP and
				// SINGLE_TOP and this activity finishes.
				Intent intent = new Intent(getActivity(), MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				getActivity().startActivity(intent);
				getActivity().finish();
                break;
			case 240:
				Logging.TraceLog(getClass(), "0xF0: ");
				// Message 240 starts the driver-info HTTP request on the UI thread.
				getActivity().runOnUiThread(new Runnable() {
	                @Override public void run() {
	                	try {
	        				executeRequestDriverInfoAndSave();
						} catch (Exception e) {
			            	Logging.TraceLog(getClass(), "APPOnHandlerEvent getDriverInfo(0xF0) thread Except "+e.getMessage());
						}
	                }
	            }); 
				break;
		}
	}

	@Override
	public void APPAlertUISate(String jsonUISate) {
		super.APPAlertUISate(jsonUISate);
		// Reacts to connection-state JSON from the remote service, and on a connect may start
		// auto-login.
		MyApplication myContext = (MyApplication)getActivity().getApplicationContext();
		boolean prevLoginHistory = false;
		try {
			Log.log(getClass(), "getflagAutoLogin="+myContext.getflagAutoLogin()+",if="+(getActivity().getIntent() != null & !myContext.getflagAutoLogin()));
			// Reads the "autologinparam" extra only while no login has succeeded, using a
			// non-short-circuit &, so both sides are always evaluated.
			if ( getActivity().getIntent() != null & !myContext.getflagAutoLogin() ) {
				Log.log(getClass(), "APPAlertUISate prevLoginHistory=false, arguments="+getArguments()+", getActivity().getIntent().getExtras()="+getActivity().getIntent().getExtras());
				if ( getActivity().getIntent().getExtras() != null ) {
						Bundle bundle = getActivity().getIntent().getExtras();
						Log.log(getClass(), "APPAlertUISate bundle "+bundle);
						if ( bundle != null ) {
							prevLoginHistory = bundle.getBoolean("autologinparam");
							Log.log(getClass(), "APPAlertUISate prevLoginHistory "+prevLoginHistory);
						}
				}
			}
			Log.log(getClass(), "APPAlertUISate mDaoUser="+mDaoUser+", 접속상="+jsonUISate);
			
			// Compares the parsed state with the root states of ENUiSate; a disconnect is only
			// logged.
			ItemSateRoot mItemSateRoot = new Gson().fromJson(jsonUISate, ItemSateRoot.class);
			if ( mItemSateRoot.getState() == ENUiSate.UISATE_CONNECT.getSateRoot().getState() ) {
				Log.log(getClass(), "APPAlertUISate UISATE_CONNECT  " + jsonUISate);
				// With a stored user and no login yet, three cases apply. If there is no login
				// history and no attempt has been made, login starts when auto-login is on.
				// Otherwise, with auto-login on, nothing happens. Otherwise the password is
				// cleared from the form and the database; for example prevLoginHistory true with
				// auto-login off clears it, while prevLoginHistory false, loginAutotry true and
				// auto-login off changes nothing.
				if ( mDaoUser != null & !myContext.getflagAutoLogin() ) 	{	//	로그인한 상태가 아닐 때만 로그인 자동 실행
					Log.log(getClass(), "APPAlertUISate 자동로그인  mDaoUser="+mDaoUser+", isAutoLogin() "+mDaoUser.isAutoLogin());
					// 이전 로그인 History 가 없고 자동로그인 설정이 되어있으면 자동 로그인을 시도한다.
					if ( !prevLoginHistory && loginAutotry ) {
						if ( mDaoUser.isAutoLogin() ) {
							doRunLoginStart();
						}
					}
					else if (mDaoUser.isAutoLogin()) {
						Log.log(getClass(), "mDaoUser.isAutoLogin()");
					}
					else {
						// 자동로그인이 아니면 저장된 패스워드를 지운다.
						UI.bindText(getView(), R.id.editTextPassWd, "");
						// Setting the stored password to 0 matches onActivityCreated, which shows
						// an empty field for a value that is not positive.
						mDaoUser.setUserPass(0);
						DatabaseHelper helperUser = DatabaseHelper.getHelper(getActivity());
						Dao<DAOUser, Integer> daoUser = helperUser.getDaoUser();
						daoUser.update(mDaoUser);
					}
				}
			} else if ( mItemSateRoot.getState() == ENUiSate.UISATE_DISCONNECT.getSateRoot().getState() ) {
				Log.log(getClass(), "APPAlertUISate UISATE_DISCONNECT  " + jsonUISate);
			}
		} catch (Exception e) {
        	Logging.TraceLog(getClass(), "APPAlertUISate 접속 상태 가져오기 결과 오류"+e.getMessage());
		}
	}

	private void executeRequestDriverInfoAndSave() {
		Log.log(getClass(), "executeRequestDriverInfoAndSave");
		// Reads the active user saved during login; its driver id becomes memidx, and the device
		// number and center id "02" are sent alongside.
		final DAOUser daoUser = DAOUser.queryActivateUser(getActivity());
		String phoneNum = UTILString.getDeviceCDMANumber(getActivity());
		int memIdx = daoUser.getDriverId();
		
    	String client_url = null;
		Map<String, String> params = new HashMap<String, String>();
		try {
			client_url = "https://api.example/jvregdriverinfo_4.jsp";
			params.put("encryption", "2");
			params.put("nUs3Lu42ZxdJCkOkQwm9Rg", LocalEncrypter.returnEncryptURLCode(phoneNum));
			params.put("memidx", LocalEncrypter.returnEncryptURLCode(memIdx));
			params.put("cenid", LocalEncrypter.returnEncryptURLCode("02"));

			Log.log(getClass(), " data ask " + new Gson().toJson(params));
		} catch (Exception e) {
			Logging.TraceLog(getClass(), "Except "+e.getMessage());
		}
			
		// Uses the queue set up by MyVolley.init in onActivityCreated.
		RequestQueue queue = MyVolley.getRequestQueue();
        Log.log(getClass(), "111 executeRequestDriverInfoAndSave");
		Logging.TraceLog(getClass(), "111 url: " + client_url);
		Logging.TraceLog(getClass(), "111 CenterCode: " + daoUser.getCenterCode());
        StringRequest myReq = new StringRequest(Request.Method.POST, client_url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.log(getClass(), "executeRequestDriverInfoAndSave response=" +response);
				try {
					ItemHttpDriverInfo item = new Gson().fromJson(response, ItemHttpDriverInfo.class);
					Log.log(getClass(), "222 executeRequestDriverInfoAndSave: " + item);
					// A response with a profile is stored whole as the user's profile string, and
					// the row is written back.
					if ( item != null && item.getProfile() != null ) {
						Log.log(getClass(), "executeRequestDriverInfoAndSave item getProfile="+item.getProfile());
						daoUser.setUserProfileString(response);
						DatabaseHelper helperUser = DatabaseHelper.getHelper(getActivity());
						Dao<DAOUser, Integer> dao = helperUser.getDaoUser();
						dao.update(daoUser);
						
						// Opens MainActivity through message 255 only when GPS is on; otherwise
						// doGpsCheck has shown its dialog.
						if(doGpsCheck()) {
							getmHandler().sendEmptyMessage(255);
						}
					} else {
						// Codes passed on failure: 39 when the body has no profile, 13 when
						// handling the body throws, and 14 on a network error. The code only
						// appears in the toast and the log.
						onDriverInfoRequestFailed(39);
					}
				} catch (Exception e) {
		        	Logging.TraceLog(getClass(), "executeRequestDriverInfoAndSave onResponse Except "+e.getMessage());
		        	onDriverInfoRequestFailed(13);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.log(getClass(), "executeRequestDriverInfoAndSave onErrorResponse" + error.getMessage());
				onDriverInfoRequestFailed(14);
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return params;
			}
		};
		queue.add(myReq);
	}

	private void onDriverInfoRequestFailed(int errN) {
		// Checks whether a profile from an earlier request is still stored. Without one an error
		// toast with the code is shown, and with one a short confirmation is shown.
		DAOUser userFile = DAOUser.queryActivateUser(getActivity());
		String driveString = userFile.getUserProfileString();
		if ( getActivity() == null )	return;
		if ( driveString == null ) {
			UI.showToast(getActivity(), "ERR", "운전자 정보요청 오류입니다. " + errN, Toast.LENGTH_SHORT);
		} else {
			if ( getActivity() != null )	Toast.makeText(getActivity(), "운전자 정보 확인", Toast.LENGTH_LONG).show();
		}
		
		// Login goes on to MainActivity even after a failed request, as long as GPS is on.
		if(doGpsCheck()) {
			getmHandler().sendEmptyMessage(255);
		}
		Logging.TraceLog(getClass(), "111 errN: " + errN);
	}

	private boolean doGpsCheck() {
		Log.log(getClass(), "doGpsCheck");
		// Returns true when GPS is on. When it is off, the GPS dialog is shown with this fragment
		// as its listener and false is returned. If showing the dialog throws, true is returned so
		// the flow is not blocked.
		if ( !GPSManager.chkGpsService(getActivity()) ) {
			Log.log(getClass(), "doGpsCheck in");
			try {
				FraDialogConfirmGps.showDialogProgress(getActivity().getSupportFragmentManager(), getString(R.string.text_gps_need_on_message))
					.setFraDialogEventListener(this);
			} catch (Exception e) {
	        	Logging.TraceLog(getClass(), "doGpsCheck Except 창띄우다가 오류"+e.getMessage());
				return true;
			}
			return false;
		}
		return true;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.log(getClass(), "onTouch "+v.getId()+" event"+event.toString());
		InputMethodManager imm = null;
		EditText possibleKeyboard = null;
		EditText possibleKeyboard2 = null;
		
		// Only a touch on a ViewGroup, such as the root set in onActivityCreated, hides the
		// keyboard for both fields.
		if ( v instanceof ViewGroup ) {
			possibleKeyboard = (EditText)getView().findViewById(R.id.editTextId);
			possibleKeyboard2 = (EditText)getView().findViewById(R.id.editTextPassWd);
			imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(possibleKeyboard.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(possibleKeyboard2.getWindowToken(), 0);
		}
		// Returns false so the touch still reaches the view's other handling.
		return false;
	}
	
	@Override
	public void CrayonEventDialogFra(Fragment fra, View v, int v_id, Object data) {
		// Only events from the GPS dialog are handled here; events from the forbidden-app dialog
		// fall through with no action.
		if ( fra == null )	return;
		if ( fra instanceof FraDialogConfirmGps ) {
			if ( v_id == R.id.buttonConfirmCancel ) {
				// Declining GPS closes the whole activity.
				getActivity().finish();
			}
			else if ( v_id == R.id.buttonConfirmOK ) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// Accepting opens the system location settings, with request code 0xff delivered
				// to the host activity.
				getActivity().startActivityForResult(intent, 0xff);
			}
		}
	}

	@Override public void onStop() {
		super.onStop();
		
		// Undoes the setPause(true) made in onActivityCreated.
		MyApplication myContext = (MyApplication)getActivity().getApplicationContext();
		myContext.setPause(false);
	}
}
