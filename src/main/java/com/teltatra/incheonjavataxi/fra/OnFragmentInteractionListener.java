/*
 * Every request returns void, so a fragment gets nothing back through this interface. The host
 * decides what each call does with the text, bytes, URI or action name it receives.
 */
package com.teltatra.incheonjavataxi.fra;

import android.net.Uri;

/**
 * Requests a screen fragment makes of its host activity (ActivityRoot implements it).
 */
public interface OnFragmentInteractionListener {

    /** Speaks the text; may be called from any thread. */
    void OnFragmentTTSSpeak(String message);

    /** Runs the activity's own back handling. */
    void OnFragmentOnBackPressString();

    /**
     * The bytes are passed to the host as given; this interface does not check or interpret them.
     */
    void onFragmentAIDLRequest(byte[] data);

    void onFragmentInteraction(Uri uri);

    void OnFragmentExtraService(String actionName);
}
