/*
 * Checks the install-referrer tracker by broadcasting INSTALL_REFERRER through the application and
 * draining the main looper each time. One test shows a stored referrer survives a later broadcast
 * without the extra. The other shows that, after Listen, only the first referrer reaches Unity,
 * read back from the "Unity" log tag.
 */
package com.cymeza.kiev.referral_tracking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    private static void broadcast(String referrer) {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
        // A null referrer sends the intent with no "referrer" extra at all.
        if (referrer != null)
            intent.putExtra("referrer", referrer);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Draining the looper makes delivery synchronous, so the assertions that follow see the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void referrerIsStoredAndKeptByABroadcastWithoutExtras() {
        broadcast("utm_source=store");
        assertEquals("utm_source=store", Tracker.GetReferrer());
        broadcast(null);
        assertEquals("utm_source=store", Tracker.GetReferrer());
    }

    @Test
    public void referrerReachesUnityOnceAfterListen() {
        Tracker.Listen("Game", "OnReferrer");
        broadcast("first");
        broadcast("second");
        // Two broadcasts but one log line: the second referrer is not forwarded.
        assertEquals(1, ShadowLog.getLogsForTag("Unity").size());
        assertEquals("UnitySendMessage(Game, OnReferrer, first)", ShadowLog.getLogsForTag("Unity").get(0).msg);
    }
}
