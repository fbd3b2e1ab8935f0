/*
 * Starts the audio cache service with its START action, then a playlist load for the name
 * "playlist", through ServiceHost. It then prints each intent the host recorded as started and
 * each local broadcast it recorded, asserting nothing. Started intents are printed first and
 * broadcasts after, so the output groups them rather than interleaving them in time.
 */
package com.mivorio.dev738907.app976007;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: what Android does when the app's two entry services are started. Run it with
 * mvn -q test -Dtest=AppStart; it prints each service it starts and each local broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        ServiceHost host = new ServiceHost();
        host.start(ServiceHost.intent("AudioCache.action.START", AudioCacheService.class));
        host.start(Radio258007_PlaylistManager.createLoadIntent(host.app, "playlist"));
        for (Intent intent : host.started) {
            System.out.println("started " + intent.getComponent().getShortClassName() + ": " + intent.getAction());
        }
        for (Intent broadcast : host.broadcasts) {
            System.out.println("broadcast " + ServiceHost.describe(broadcast));
        }
        host.close();
    }
}
