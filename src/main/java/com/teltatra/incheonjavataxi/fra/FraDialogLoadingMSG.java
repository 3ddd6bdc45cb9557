package com.teltatra.incheonjavataxi.fra;

import androidx.fragment.app.DialogFragment;

/**
 * Loading dialog the trip screen closes when the 0x77 reply arrives.
 */
public class FraDialogLoadingMSG extends DialogFragment {
}
