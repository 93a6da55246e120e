/*
 * Robolectric tests of Purchase against a local PaymentServer started once for the class: pay info
 * fetched when AppActivity starts, which purchasers accept which prices after that, prepay ids
 * handed to a listener, and server verification of orders. Each test launches an AppActivity with
 * a ready SIM of a chosen operator code, then waits either for AsyncTask's serial executor to
 * drain or for a listener's answer while pumping the main looper.
 */
package com.drasano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lua.AppActivity;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import server.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private static PaymentServer payments;

    @BeforeClass
    public static void startPaymentServer() throws Exception {
        payments = new PaymentServer();
    }

    @AfterClass
    public static void stopPaymentServer() {
        payments.stop();
    }

    /**
     * The SIM is set on the application's TelephonyManager before launching, as
     * AppActivity.onCreate starts the pay-info fetch at once.
     */
    private static void launchWithSimOf(String operator) {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimOperator(operator);
        Robolectric.setupActivity(AppActivity.class);
    }

    /**
     * SERIAL_EXECUTOR runs tasks one at a time in order, so the latch opens only after every task
     * queued before it has run; the wait fails after ten seconds.
     */
    private static void awaitBackgroundTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /**
     * Up to 300 polls of 50 ms each, about 15 seconds, with the main looper idled before every
     * poll so answers posted to the main thread get delivered.
     */
    private static String take(BlockingQueue<String> results) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String result = results.poll(50, TimeUnit.MILLISECONDS);
            if (result != null) {
                return result;
            }
        }
        throw new AssertionError("no answer");
    }

    @Test
    public void payInfoFetchedAtStartDecidesWhichPurchaserTakesWhichPrice() throws Exception {
        awaitBackgroundTasks(); // an earlier start's fetch
        // Resetting both static fields undoes any earlier launch's fetch, so the checks before
        // this launch see Purchase with no price data.
        ReflectionHelpers.setStaticField(Purchase.class, "priceData", null);
        ReflectionHelpers.setStaticField(Purchase.class, "getPayInfo_Times", 0);
        // With no price data mm accepts 100, which it rejects below once the fetched prices are
        // in.
        assertTrue(Purchase.isSupportPurchaser(Purchase.PAYKEY_mm, "100"));
        assertFalse(Purchase.hasGetPayInfo());

        launchWithSimOf("46000");
        awaitBackgroundTasks();
        assertTrue(Purchase.hasGetPayInfo());
        assertTrue(Purchase.isSupportPurchaser(Purchase.PAYKEY_mm, "4"));
        assertFalse(Purchase.isSupportPurchaser(Purchase.PAYKEY_mm, "100"));
        assertFalse(Purchase.isSupportPurchaser("unknown", "4"));
        assertTrue(Purchase.isSupportPurchaser(Purchase.PAYKEY_vsofopay, "2"));
        assertFalse(Purchase.isSupportPurchaser(Purchase.PAYKEY_vsofopay, "8"));
    }

    @Test
    public void prepayIdReachesTheListenerOnTheMainThread() throws Exception {
        launchWithSimOf("46001");
        BlockingQueue<String> results = new LinkedBlockingQueue<>();
        Purchase.getInstance().getPrepayId(Purchase.PAYKEY_mm, "coin_60", oid -> {
            // Records whether the listener ran on the main looper along with the order id; pay()
            // then succeeds only for an order the server knows and holds as unpaid.
            results.add((Looper.myLooper() == Looper.getMainLooper()) + " " + oid);
        });
        String[] result = take(results).split(" ");
        assertEquals("true", result[0]);
        assertTrue(payments.pay(result[1]));
    }

    @Test
    public void verificationAnswersPaidOnceThenAlreadyBoughtAndRetriesAnUnpaidOrder() throws Exception {
        launchWithSimOf("46000");
        BlockingQueue<String> oids = new LinkedBlockingQueue<>();
        Purchase.getInstance().getPrepayId(Purchase.PAYKEY_mm, "paid", oids::add);
        Purchase.getInstance().getPrepayId(Purchase.PAYKEY_mm, "later", oids::add);
        String paid = take(oids);
        String later = take(oids);
        payments.pay(paid);

        BlockingQueue<String> results = new LinkedBlockingQueue<>();
        Purchase.VerificationListener listener = (iapId, status, message) -> results.add(iapId + " " + status + " " + message);
        // The server answers 1 for the paid order and moves it to -2, so checking it again later
        // answers -2, which Purchase reports as status 0 with 已购买.
        Purchase.getInstance().startPostVerification("pay", "verify", paid, "paid", listener);
        Purchase.getInstance().startPostVerification("pay", "verify", later, "later", listener);
        assertEquals("paid 1 ", results.poll(10, TimeUnit.SECONDS));
        Thread.sleep(1000); // the unpaid order's first try, due with the other one's, is answered "0" by now
        payments.pay(later);
        Purchase.getInstance().startPostVerification("pay", "verify", paid, "paid", listener);
        // Compared as a set because the retried check of later and the new check of paid can
        // finish in either order.
        assertEquals(Set.of("later 1 ", "paid 0 已购买"), Set.of(results.poll(10, TimeUnit.SECONDS), results.poll(10, TimeUnit.SECONDS)));
    }
}
