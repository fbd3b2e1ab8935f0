/*
 * Checks that the manifest declares exactly one receiver for ACTION_MEDIA_BUTTON, namely
 * AudioIntentReceiver, and that delivering that broadcast starts no service and sends no local
 * broadcast.
 */
package com.mivorio.dev738907.app976007;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioIntentReceiverTest {
    @Test
    public void declaredReceiverTakesMediaButtonIntentsAndIgnoresThem() {
        ServiceHost host = new ServiceHost();
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        List<BroadcastReceiver> receivers = shadowOf(host.app).getReceiversForIntent(intent);
        assertEquals(1, receivers.size());
        assertTrue(receivers.get(0) instanceof AudioIntentReceiver);

        // This is a global broadcast, so the recorder catches only what the receiver would send
        // locally; host.started catches any service it would start.
        host.app.sendBroadcast(intent);
        host.settle();
        assertTrue(host.broadcasts.isEmpty());
        assertTrue(host.started.isEmpty());
    }
}
