/*
 * Receives broadcasts and does nothing with them, because onReceive has an empty body.
 */
package com.mivorio.dev738907.app976007;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
