/*
 * Base activity that connects each screen to AIDLService and routes what the service sends to the
 * subclass and its fragments. Creation sets the log directory, shows the window over the lock
 * screen, asks GPSManager for a location and checks the network. Every resume binds the service,
 * and onServiceConnected stores the binder, registers iServiceCallback and calls basicTypes.
 * Packets arrive in executeReadCallBack and are handled on the UI thread, then passed to
 * doOnSocketReceiveResultAction and to each FragmentRoot or FragmentDRoot fragment.
 * mIRemoteService is null until connected and after a disconnect, and isRootResumed is static,
 * shared by all subclasses.
 */
package com.teltatra.incheonjavataxi;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.log.Log;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.teltatra.incheonjavataxi.fra.FraDialogWaitAlloc;
import com.teltatra.incheonjavataxi.fra.FragmentDRoot;
import com.teltatra.incheonjavataxi.fra.FragmentKtMap;
import com.teltatra.incheonjavataxi.fra.FragmentRoot;
import com.teltatra.incheonjavataxi.fra.FragmentUIMain;
import com.teltatra.incheonjavataxi.fra.OnFragmentInteractionListener;
import com.teltatra.incheonjavataxi.util.UI;
import com.brivaza.aidl.IRemoteService;
import com.brivaza.aidl.IServiceCallback;
import com.brivaza.aidl.OnRemoteServiceListener;
import com.brivaza.aidl.service.AIDLService;
import com.brivaza.aidl.service.GPSManager;
import com.brivaza.dao.DatabaseHelper;
import com.brivaza.packet.PKRoot;
import com.brivaza.packet.PKService;
import com.brivaza.packet.PSRoot;
import com.brivaza.packet.PacketBuilder;
import com.google.gson.Gson;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import util.Logging;
import util.PushWakeLock;
import util.UTILConfig;

/**
 * Subclasses must supply doOnSocketReceiveResultAction, which receives every packet relayed by the
 * service as well as JSON handed in through onNewIntent.
 */
public abstract class ActivityRoot extends FragmentActivity implements
											OnFragmentInteractionListener, OnRemoteServiceListener {
	public static final String EXTRA_MESSAGE = "message";
	/**
	 * 로그 tag 
	 */
	private String TAG 			= ActivityRoot.class.getName();
	static final int FOR_MEDIA 	= 1;
	public static boolean isRootResumed = true;
	
	static final int FORCE_NONE = 0;
			
	static final int FORCE_SPEAKER = 1;	
	
	/** AIDLService의 binder를 받아오는 변수 */
	IRemoteService	mIRemoteService;
	/**
	 * One connection instance per activity: it is passed to bindService on each resume and to
	 * unbindService in onDestroy.
	 */
	private ServiceConnection mConnection  = new ServiceConnection() {

	public void onServiceConnected(ComponentName className, IBinder service) {
		// Until this runs, and again after a disconnect, mIRemoteService is null, so
		// RemoteServiceDirectSend ends in its catch and returns false.
		mIRemoteService = IRemoteService.Stub.asInterface(service);
		Log.log(getClass(), "## onServiceConnetcted bind success");

			try {
				Log.log(getClass(), "..try bind " + mIRemoteService);
				// Registration and the basicTypes call share one try, so if registering throws,
				// basicTypes is skipped for this connection.
				mIRemoteService.registerCB(iServiceCallback);
				// The first argument depends on the application's pause flag, 0xFF05 when
				// getPPause() is false and 0xFF04 when true; every other argument is zero, false
				// or null.
				if(!((MyApplication) getApplicationContext()).getPPause()) {
					mIRemoteService.basicTypes(0xFF05, 0, false, 0, 0.0, null);
				}else {
					mIRemoteService.basicTypes(0xFF04, 0, false, 0, 0.0, null);
				}
			}catch (Exception e) {
				Log.log(getClass(), ".."+"err bind registercb "+e.getMessage());
			}
		}
		
		// Android calls this when the connection is lost, not on unbindService; clearing the field
		// makes later sends fail instead of using a dead binder.
		public void onServiceDisconnected(ComponentName className) {
			Log.log(getClass(), "## onServiceDisconnected className "+className.getPackageName());
			mIRemoteService		= null;
		}
	};

	String regid;
	AtomicInteger msgId = new AtomicInteger();
	final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The first external files directory becomes the log directory, stored statically in
		// MyApplication with a trailing slash; if the array is empty the previous value stays.
		File[] files = ContextCompat.getExternalFilesDirs(this, null);
		if(files != null && files.length > 0 ) {
			String path = files[0].getPath();
			MyApplication.mLogFilePwd = path+"/";
		}

		// From Android 8.1 the activity methods setShowWhenLocked and setTurnScreenOn take over
		// from the window flags used on older versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			showOverLockScreenNew();
		} else {
			showOverLockScreenOld();
		}

		GPSManager gpsManager;
		// The GPSManager and the DatabaseHelper returned here are not kept by this activity.
		gpsManager	= GPSManager.newInstance(this);
		gpsManager.getLocation();
		DatabaseHelper.getHelper(this);

		// Runs on every creation of any subclass, so each screen repeats the check.
		doCheckNetwork();
	}

	private void showOverLockScreenOld(){
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@TargetApi(Build.VERSION_CODES.O_MR1)
	private void showOverLockScreenNew(){
		setShowWhenLocked(true);
		setTurnScreenOn(true);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		// With a null callback, the outcome of the dismiss request is not reported back.
		mKeyguardManager.requestDismissKeyguard(this, null); // 잠금 해제
	}

	/* Checks if external storage is available for read and write */
	private boolean isExternalStorageWritable() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return true;
		}
		return false;
	}

	/* Checks if external storage is available to at least read */
	private boolean isExternalStorageReadable() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
				Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState())) {
			return true;
		}
		return false;
	}

	/**
	 * Get the album directory of the given name in the public pictures
	 * directory, creating it if needed.
	 *
	 * @param albumName
	 *            The name of the album.
	 * @return A file object pointing to the album directory.
	 */
	public File getAlbumStoragePublicDir(String albumName) {
		// Get the directory for the user's public pictures directory.
		File file = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), albumName);
		// mkdirs also returns false when the directory already exists, so this log does not by
		// itself mean failure.
		if (!file.mkdirs()) {
			Log.e(TAG, "Directory not created");
		}
		return file;
	}

	/**
	 * Get the album directory of the given name in the app's private
	 * pictures directory, creating it if needed.
	 *
	 * @param context
	 *            The requesting application's context.
	 * @param albumName
	 *            The name of the album.
	 * @return A file object pointing to the album directory.
	 */
	public File getAlbumStorageDir(Context context, String albumName) {
		// Get the directory for the app's private pictures directory.
		File file = new File(context.getExternalFilesDir(
				Environment.DIRECTORY_PICTURES), albumName);
		// As above, false is also returned for a directory that already exists.
		if (!file.mkdirs()) {
			Log.e(TAG, "Directory not created");
		}
		return file;
	}

	private void doCheckNetwork() {

		Log.log(getClass(),"doCheckGps start");

		ConnectivityManager manager = (ConnectivityManager)getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = manager.getActiveNetworkInfo();
		// No active network, or one that is neither connected nor connecting, counts as
		// unavailable, and only then is the dialog shown.
		boolean isNetworkAvailable = ni != null && ni.isConnectedOrConnecting();

		if(!isNetworkAvailable) {
			// The left button finishes this activity; the right opens system settings with request
			// code 0x0FF, and onActivityResult repeats the check on return, so the dialog
			// reappears until a network is up.
			UI.showAlert(ActivityRoot.this, "",
					getString(R.string.text_network_need_on_message), "종료", "설정",
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Log.log(getClass(), "buttonConfirmCancel ");
							finish();
						}
					},
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Log.log(getClass(), "buttonConfirmOK ");
							Intent intent = new Intent(Settings.ACTION_SETTINGS);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							startActivityForResult(intent, 0x0FF);
						}
					});
		}
	}

	@Override	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logging.TraceLog(getClass(), "onActivityResult" + " requestCode=" + requestCode + ", resultCode="
				+ resultCode + ", data=" + data);
		
		switch (requestCode) {
		// The result code is ignored; only the request code links this back to the settings screen
		// opened by doCheckNetwork.
		case 0x0FF:
			doCheckNetwork();
			break;			
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.log(getClass()," PARAM_BG onNewIntent "+intent);
		super.onNewIntent(intent);
		/// 소켓으로 받은 것을  회피시켜 보내준당..
		if(intent.hasExtra("aidl_param_string_")) {
			String jsonParamBg = intent.getStringExtra("aidl_param_string_");
			Log.log(getClass(), " PARAM_BG onNewIntent jsonParamBg "+jsonParamBg);
			try {
				doOnSocketReceiveResultAction(new Gson().fromJson(jsonParamBg, PSRoot.class).getOrderCode(), jsonParamBg.getBytes(), jsonParamBg);
				// The extra is blanked only after a successful dispatch; if parsing or the
				// subclass throws, it is left as received.
				intent.putExtra("aidl_param_string_","");
			}catch(Exception e){
				Log.log(getClass(), " PARAM_BG onNewIntent err "+e.getMessage());
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.log(getClass()," PARAM_BG onSaveInstanceState" + outState);
	}
		
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// isRootResumed is static and shared by every subclass. Since the leaving activity pauses
		// before the next one resumes, a switch between two screens ends with true.
		isRootResumed = true;
		Log.log(getClass()," PARAM_BG ActivityRoot onResume");
		Intent serviceIntent = new Intent();
		serviceIntent.setComponent(new ComponentName(getPackageName(), AIDLService.class.getName()));
		serviceIntent.setAction(IRemoteService.class.getName());

		// BIND_AUTO_CREATE creates the service if needed; onServiceConnected runs later, so
		// mIRemoteService can still be null right after resume.
		bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		isRootResumed = false;
		Log.log(getClass(), "isRootResumed: " + isRootResumed);
	}

	/**
	 * When true, onDestroy also ends this app's process after unbinding.
	 */
	boolean backKeyPressDestory = false;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mConnection != null)
			unbindService(mConnection);
		if(backKeyPressDestory) {
				try {
					android.os.Process.killProcess(android.os.Process.myPid());
					ActivityManager mActivityManager = (ActivityManager) 
							getSystemService(ACTIVITY_SERVICE) ;
				    mActivityManager.killBackgroundProcesses(getPackageName());
				}
				catch(Exception e) {
					Logging.TraceLog(getClass(), "Except " + e.getMessage());						
				}
		}
	}
	
	/**
	 * Callbacks may arrive off the UI thread; executeReadCallBack therefore posts its work with
	 * runOnUiThread.
	 */
	IServiceCallback iServiceCallback 	= new IServiceCallback.Stub() {
		
        @Override
        public void execute(String message) throws RemoteException {
        	// Each non-null fragment that is a FragmentRoot or FragmentDRoot gets the message; an
        	// exception in one fragment is caught so the rest still receive it.
        	List<Fragment> fragmentArray = getSupportFragmentManager().getFragments();
			 
    		for(Fragment f : fragmentArray){
    			if(f != null) {
    				try {
	           			Log.log(getClass(), "## fragment" + f.toString());
	           			if(f instanceof FragmentRoot){
							((FragmentRoot) f).APPAlertUISate(message);							
	           			} else if(f instanceof FragmentDRoot){
							((FragmentDRoot) f).APPAlertUISate(message);							
	        			}
    				}
    				catch(Exception e) {
    					Log.log(getClass(), ".."
    							+"  ##### 하단프레그먼트에 분해시 오류..... err "+e.getMessage());    					
    				}
    			}
        	 }						 
        } 
         
        @Override 
        public void basicTypes(int anInt, long aLong, boolean aBoolean, 
        		float aFloat, double aDouble, String aString) throws RemoteException { 
        }

		@Override
		public void callback() throws RemoteException {

		}

		@Override
		public void executeReadCallBack(final byte cmdOrder, final byte[] bytearray, final String jsonParam) throws RemoteException {
        	// %X on a negative byte adds 256, so (byte)0xB1, which is -79, logs as B1; %n ends the
        	// text with a line separator.
        	Log.log(getClass(), "root cmdOrder: "+String.format("%02X%n", cmdOrder));
        	Log.log(getClass(),"executeReadCallBack: "+jsonParam);
        	try {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// While the application is paused, packets whose fifth byte is 0x13 are
						// dropped before parsing, callbacks or dispatch; this reads bytearray[4],
						// so at least five bytes are expected.
						if(((MyApplication) getApplicationContext()).getPPause()) {
							if(bytearray[4] == 0x13) return;
						}

						// packetDef supplies both the class used to parse jsonParam and the command for
						// the switch. If parsing or the callback fails, the switch and the
						// dispatch below still run.
						PKService packetDef			= new PacketBuilder().findEachCmdAtData(bytearray, true);
						try {
							PKRoot root		= (PKRoot) new Gson().fromJson(jsonParam, packetDef.getCls());
							// The parsed packet runs its own callback with the application and the
							// current service reference, which is null if the service is
							// disconnected.
							root.executeCallBack(getApplication(), mIRemoteService, null);
						} catch (Exception e) {
							Logging.TraceLog(getClass(), "executeReadCallBack thread 분해시 오류 except "+e.getMessage());
						}

						// The returned helper is discarded here.
						DatabaseHelper.getHelper(getBaseContext());

						try{
							switch (packetDef.getCmd()) {
								// These commands hold a CPU wake lock and bring this app's task to
								// the front. The lock is released one second later, whether or not
								// the task is found and moved.
								case (byte)0xB1: case (byte)0xB7:
								case (byte)0xB8: case (byte)0xB9: case (byte)0x61:
									Logging.TraceLog(getClass(), "executeReadCallBack thread cmd=0B9 CHECK 백그라운드에서 나 어디서나 콜이 들어와서 수집을 할 경우 백그라운드에서 포그라운드로 올라온다.......");

									try {
										ActivityManager activityManager = null;
										ActivityManager.RecentTaskInfo recentTaskInfo = null;
										// The lock is taken before the task search, and the
										// finally block schedules its release even when the search
										// or the move throws.
										PushWakeLock.acquireCpuWakeLock(ActivityRoot.this);

										activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
										// Since Android 5.0 getRecentTasks returns only the
										// caller's own tasks, so the loop normally matches the
										// first entry.
										List<ActivityManager.RecentTaskInfo> recentTasks = activityManager.getRecentTasks(Integer.MAX_VALUE, 2);
										Logging.TraceLog(getClass(), "executeReadCallBack thread cmd=0B9 CHECK recentTaskInfo "+recentTasks.size());
										// find this app's task among the recent tasks
										for(int i = 0; i < recentTasks.size(); i++ ){
											Logging.TraceLog(getClass(), "executeReadCallBack thread cmd=0B9 CHECK recentTasks.get(i).baseIntent.getComponent().getPackageName() "+recentTasks.get(i).baseIntent.getComponent().getPackageName());
											if( recentTasks.get(i).baseIntent.getComponent().getPackageName().equals( getPackageName() ) ){
												recentTaskInfo = recentTasks.get(i);
												break;
											}
										}

										// RecentTaskInfo.id is -1 when the task is not running, so
										// only a live task is moved; it is moved by persistentId,
										// with MOVE_TASK_WITH_HOME putting the home screen behind
										// it.
										if ( recentTaskInfo != null && recentTaskInfo.id >= 0 ) {
											Logging.TraceLog(getClass(), "executeReadCallBack thread cmd=0B9 CHECK recentTasks.get(i).baseIntent.getComponent().getPackageName() "+recentTaskInfo);
											activityManager.moveTaskToFront(recentTaskInfo.persistentId, ActivityManager.MOVE_TASK_WITH_HOME);
										}
									} catch(Exception e) {
										Logging.TraceLog(getClass(), "executeReadCallBack thread cmd=0B9 Except "+e.getMessage());
									} finally {
										new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
											@Override
											public void run() {
												PushWakeLock.releaseCpuLock();
											}
										}, 1000);
									}
									break;
								default:
									// Only commands 0x13 and 0x31 are left out of this log.
									String cmdDesc		= String.format("%02X%n", packetDef.getCmd());
									if(packetDef.getCmd() != 0x13 && packetDef.getCmd() != 0x31) {
										Log.log(getClass(), "~~cmd=0x" + cmdDesc);
									}
									break;
							}
						}catch(Exception e){
							Logging.TraceLog(getClass(), "executeReadCallBack thread switch Except "+e.getMessage());

						}

						// The subclass sees the packet before any fragment, and it is called even
						// when parsing or the command switch failed above.
						Log.i(getClass(), "##### doOnSocketReceiveResultAction: " + cmdOrder);
						doOnSocketReceiveResultAction(cmdOrder, bytearray, jsonParam);
						
						// Fragments receive the cmdOrder sent by the service, not packetDef.getCmd().
						List<Fragment> fragementAarray = getSupportFragmentManager().getFragments();
						// As in execute, only FragmentRoot and FragmentDRoot instances are called,
						// nulls are skipped, and failures are caught per fragment.
						for (Fragment f : fragementAarray) {
							if(f != null) {
								try {
									if (f instanceof FragmentRoot) {
										((FragmentRoot) f).APPOnReceivePacket(cmdOrder, bytearray, jsonParam);

									} else if (f instanceof FragmentDRoot) {
										((FragmentDRoot) f).APPOnReceivePacket(cmdOrder, bytearray, jsonParam);
									}
								} catch (Exception e) {
									Logging.TraceLog(getClass(), "executeReadCallBack thread fragment except "+e.getMessage());
								}
							}
						}
					}

				});
			}catch(Exception e){
				// When this callback runs off the UI thread, only a failure to post the Runnable
				// lands here; exceptions inside run() surface later on the UI thread.
				Logging.TraceLog(getClass(), "executeReadCallBack Except "+e.getMessage());
			}
		}
    };

    /**
     * Called on the UI thread; for packets from onNewIntent, bytes is the JSON text rather than a
     * raw packet.
     */
    public abstract void doOnSocketReceiveResultAction(byte cmdOrder, byte[] bytes, String jsonParam);

	@Override
	public IRemoteService RemoteServiceGetInter() {
		// Null until the first connection and after a disconnect, so callers must check before
		// use.
		return mIRemoteService;
	}

	@Override
	public boolean RemoteServiceDirectSend(byte[] data) {
		// True only when the data reached requestWithCallBack without an exception; null data, a
		// null service reference or a RemoteException all give false.
		boolean ret 			= false;
		if(data == null) {			
			return ret;
		}

		try {
			Log.log(getClass(), " RemoteServiceDirectSend 네트웍체크 .param");
			mIRemoteService.requestWithCallBack(null, data, null);
			ret	= true;
		} catch (Exception e) {
			Logging.TraceLog(getClass(), "RemoteServiceDirectSend requestWithCallBack Except " + e.getMessage());
		}		
		return ret;
	}

	@Override
	public void onFragmentAIDLRequest(byte[] data) {
	}

	@Override
	public void onFragmentInteraction(Uri uri) {
	}

	@Override
	public void OnFragmentOnBackPressString() {
		Log.w("ActivityRoot", "### OnFragmentOnBackPressString()");
		// Calls the framework's back handling directly, skipping any onBackPressed override in a
		// subclass.
		super.onBackPressed();
	}	

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public Fragment getCurrentFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// The last entry of getFragments is taken as the current fragment, and with no fragments
		// added the result is null.
		if(fragmentManager.getFragments().size() == 0){
			return null;
		}
		return fragmentManager.getFragments().get(fragmentManager.getFragments().size()-1);
	}

	public boolean isCanSideMenuOpen(){
		// The side menu may open on the main, map and wait-allocation screens or when no fragment
		// is present; each test fetches the current fragment again.
		if(getCurrentFragment() instanceof FragmentUIMain ||
				getCurrentFragment() instanceof FragmentKtMap ||
				getCurrentFragment() instanceof FraDialogWaitAlloc ||
				getCurrentFragment() == null){
			return true;
		}
		return false;
	}

	public boolean isForeground(String className) {
		return UTILConfig.isForeground(this, className);
	}

	@Override
	public void OnFragmentExtraService(String actionName) {
	}

	@Override
	public void OnFragmentTTSSpeak(String message) {
	}
	
}
