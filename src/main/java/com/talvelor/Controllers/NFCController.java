/*
 * Reports whether NFC is switched on. The default adapter is looked up again on every call through
 * the stored context, so nothing is cached.
 */
package com.talvelor.Controllers;

import android.content.Context;
import android.nfc.NfcAdapter;

public class NFCController {
    private final Context context;

    public NFCController(Context context) {
        this.context = context;
    }

    /**
     * False on devices without NFC, where there is no adapter.
     */
    public boolean getState() {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        return nfcAdapter != null && nfcAdapter.isEnabled();
    }
}
