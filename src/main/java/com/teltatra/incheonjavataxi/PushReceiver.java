/*
 * Forwards every broadcast it receives to MainActivity with all extras copied, without reading or
 * filtering them here.
 */
package com.teltatra.incheonjavataxi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.log.Log;

/**
 * Receives the centre's push messages from the push service (extras "act" and "clientMsg") and
 * hands them to MainActivity, which gives them to the trip screen.
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.log(getClass(), "push " + intent.getExtras());
        Intent main = new Intent(context, MainActivity.class);
        main.putExtras(intent);
        // NEW_TASK is needed to start an activity from a receiver's context; SINGLE_TOP sends the
        // intent to onNewIntent of a MainActivity already on top instead of stacking another.
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(main);
    }
}
