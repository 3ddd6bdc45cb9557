/*
 * Intro screen that places FragmentIntro in the container on first creation and starts AIDLService
 * before the inherited resume binds to it. Packets relayed by ActivityRoot are only logged here.
 */
package com.teltatra.incheonjavataxi;

import android.content.ComponentName;
import android.content.Intent;
import android.log.Log;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.teltatra.incheonjavataxi.fra.FragmentIntro;
import com.brivaza.aidl.IRemoteService;
import com.brivaza.aidl.service.AIDLService;

import util.Logging;

public class ActivityIntro extends ActivityRoot {

    static final String TAG = "GCM Demo";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_intro);
        Log.i(TAG, "onCreate: "+savedInstanceState);

        // Show the Intro
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            try {
                // commitAllowingStateLoss does not throw when state was already saved; any other
                // failure is only logged and leaves the container empty.
                fragmentManager.beginTransaction()
                        .replace(R.id.container, FragmentIntro.newInstance(), FragmentIntro.class.getName())
                        .commitAllowingStateLoss();
            }catch(Exception e){
                Logging.TraceLog(getClass(), "onCreate fragmentManager exception " + e.getMessage());
            }
        }
    }

    @Override
    protected void onResume() {
        // Starting the service, not just binding it, keeps it running after ActivityRoot.onDestroy
        // unbinds; super.onResume then binds to this same component and action.
        Intent serviceIntent = new Intent();
        serviceIntent.setComponent(new ComponentName(getPackageName(), AIDLService.class.getName()));
        serviceIntent.setAction(IRemoteService.class.getName());
        startService(serviceIntent);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void doOnSocketReceiveResultAction(byte cmdOrder, byte[] bytes, String jsonParam) {
        // The intro screen takes no action on relayed packets.
        Log.e("Intro", "Intro doOnSocketReceiveResultAction");

    }
}
