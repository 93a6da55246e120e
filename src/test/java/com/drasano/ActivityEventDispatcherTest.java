/*
 * Robolectric tests of how ActivityEventDispatcher passes AppActivity's events on, using a
 * Recorder that logs each call by name and answers key presses with a switchable flag. One test
 * drives a real AppActivity through its lifecycle with a listener and a social delegate
 * registered, then compares both logs; the other checks selecting a delegate by name with an
 * unknown name and with null. A payment server runs for the whole class, as AppActivity's creation
 * calls Purchase.getPayInfo(), and the singleton is cleared before each test.
 */
package com.drasano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lua.AppActivity;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityEventDispatcherTest {
    static class Recorder extends ActivityEventDispatcher.Listener {
        final String name;
        final List<String> seen = new ArrayList<>();
        boolean takesKeys;

        Recorder(String name) {
            this.name = name;
        }

        @Override public void onCreate(Bundle savedInstanceState) { seen.add("CREATE"); }
        @Override public void onEvent(ActivityEventDispatcher.EventType evt) { seen.add(evt.name()); }
        /**
         * The key is logged before answering, so a recorder that declines a press still shows it
         * in its log.
         */
        @Override public boolean onKeyPressed(ActivityEventDispatcher.KeyType key) { seen.add(key.name()); return takesKeys; }
        @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { seen.add("RESULT " + requestCode); }
        @Override public void onSaveInstanceState(Bundle outState) { seen.add("SAVE"); }
        @Override public String getName() { return name; }
    }

    private static PaymentServer payments;

    @BeforeClass
    public static void startPaymentServer() throws Exception {
        payments = new PaymentServer();
    }

    @AfterClass
    public static void stopPaymentServer() {
        payments.stop();
    }

    @Before
    public void newDispatcher() {
        // Clears the static singleton so registrations made in one test are not present in the
        // next.
        ActivityEventDispatcher._inst = null;
    }

    private static void pressBack(AppActivity activity) {
        // The up event is needed as well: Activity acts on an unconsumed Back on key up, after
        // tracking its down, and a down consumed by onKeyDown leaves nothing to track.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void appActivityHandsItsEventsToListenerAndSocialDelegate() {
        Recorder listener = new Recorder("listener");
        Recorder delegate = new Recorder("wechat");
        ActivityEventDispatcher.Instance().addListener(listener).addSocialDelegate(delegate);
        ActivityEventDispatcher.SetSocialDelegateWithName("wechat");
        listener.takesKeys = true;

        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = controller.get();
        assertEquals("official", AppActivity.internalGetChannel());
        // Request code 7 shows up as RESULT 7 in both logs.
        shadowOf(activity).callOnActivityResult(7, AppActivity.RESULT_OK, new Intent());
        controller.saveInstanceState(new Bundle());
        // First press: the listener takes it. Second: only the delegate takes it. Third: neither
        // does, so the activity starts finishing.
        pressBack(activity);
        assertFalse(activity.isFinishing());
        listener.takesKeys = false;
        delegate.takesKeys = true;
        pressBack(activity);
        assertFalse(activity.isFinishing());
        delegate.takesKeys = false;
        pressBack(activity);
        assertTrue(activity.isFinishing());
        activity.finish();
        controller.pause().stop().destroy();

        // The listener logs three BACKs and the delegate two: on the first press the listener's
        // true answer stops the dispatcher before the delegate is asked, so the listener is asked
        // first.
        assertEquals(List.of("CREATE", "START", "RESUME", "RESULT 7", "SAVE", "BACK", "BACK", "BACK", "FINISH", "PAUSE", "STOP", "DESTROY"), listener.seen);
        assertEquals(List.of("CREATE", "START", "RESUME", "RESULT 7", "SAVE", "BACK", "BACK", "FINISH", "PAUSE", "STOP", "DESTROY"), delegate.seen);
    }

    @Test
    public void socialDelegateNameThatNoDelegateHasKeepsTheCurrentOneAndNullDropsIt() {
        Recorder delegate = new Recorder("wechat");
        ActivityEventDispatcher dispatcher = ActivityEventDispatcher.Instance().addSocialDelegate(delegate);
        // Each setter returns the dispatcher, so the calls chain.
        dispatcher.setSocialDelegateWithName("wechat").setSocialDelegateWithName("weibo");
        assertSame(delegate, dispatcher._socialDelegate);
        dispatcher.setSocialDelegateWithName(null);
        assertNull(dispatcher._socialDelegate);
        // With no delegate selected, the registered delegate hears nothing, so addSocialDelegate
        // alone does not make it receive events.
        dispatcher.onEvent(ActivityEventDispatcher.EventType.PAUSE);
        assertEquals(List.of(), delegate.seen);
    }
}
