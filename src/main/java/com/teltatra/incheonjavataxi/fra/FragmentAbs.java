/*
 * Abstract fragment with no state whose subclasses must handle handler messages, back presses, UI
 * alerts and incoming server packets.
 */
package com.teltatra.incheonjavataxi.fra;

import android.os.Message;

import androidx.fragment.app.Fragment;

public abstract class FragmentAbs extends Fragment {

	public abstract void APPOnHandlerEvent(Message msg);
	public abstract boolean APPOnBackPressed();
	public abstract void APPAlertUISate(String debugString);
	public abstract void APPOnReceivePacket(byte command, byte[] packetBuffer, String jsonString);

}
