/*
 * Robolectric tests of MobileUtil against shadowed TelephonyManager and SmsManager services: SIM
 * identity values, operator codes mapped to a carrier enum, number-region lookup through a local
 * web server, and the send-result callbacks of text and data SMS. Before each test an AppActivity
 * is launched and the SIM is marked ready; with an absent SIM the identity getters give empty
 * strings.
 */
package com.drasano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lua.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import server.NumberLookupServer;

@RunWith(RobolectricTestRunner.class)
public class MobileUtilTest {
    private Activity activity;
    private ShadowTelephonyManager sim;

    @Before
    public void launch() {
        // MobileUtil's getters take no Context, so each test relies on this activity having been
        // created first.
        activity = Robolectric.setupActivity(AppActivity.class);
        sim = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        sim.setSimState(TelephonyManager.SIM_STATE_READY);
    }

    /**
     * Order is IMSI, IMEI, ICCID, line number, matching subscriber id, device id, SIM serial and
     * line-1 number as set below.
     */
    private static List<String> simDetails() {
        return List.of(MobileUtil.getImsi(), MobileUtil.getImei(), MobileUtil.getICCID(), MobileUtil.getTelNumber());
    }

    @Test
    public void simDetailsAreTheTelephonyValuesWhenTheSimIsReadyAndEmptyWhenItIsAbsent() {
        sim.setSubscriberId("460001234567890");
        sim.setDeviceId("861234567890123");
        sim.setSimSerialNumber("89860012345678901234");
        sim.setLine1Number("13800100000");
        assertEquals(List.of("460001234567890", "861234567890123", "89860012345678901234", "13800100000"), simDetails());
        sim.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // The shadow still holds the values set above, yet all four come back as empty strings,
        // not null, once the SIM is absent.
        assertEquals(List.of("", "", "", ""), simDetails());
    }

    @Test
    public void operatorCodesMapToTheirCarrier() {
        // Each row is a carrier name followed by operator codes that must map to it; getMobileType
        // must return that name's ordinal in MobileUtil.MobileType, so 46007 must give
        // ChinaMobile's. The Unknown row includes a non-numeric code and the empty string.
        String[][] cases = {
            {"ChinaMobile", "46000", "46002", "46007", "46020"},
            {"ChinaUnicom", "46001", "46006"},
            {"ChinaTelecom", "46003", "46005", "46011"},
            {"Unknown", "46099", "cmcc", ""},
        };
        for (String[] group : cases) {
            for (int i = 1; i < group.length; i++) {
                sim.setSimOperator(group[i]);
                // The operator code is the assertion message, so a failure names the code that
                // mapped wrongly.
                assertEquals(group[i], MobileUtil.MobileType.valueOf(group[0]).ordinal(), MobileUtil.getMobileType());
            }
        }
    }

    @Test
    public void numberRegionComesFromTheLookupSiteAndIsUnknownWithoutANumber() throws Exception {
        // The lookup server binds local port 8080; stopping it in finally frees the port even when
        // an assertion fails.
        NumberLookupServer lookup = new NumberLookupServer();
        try {
            sim.setLine1Number("13902112345");
            assertEquals("上海", MobileUtil.getLocal());
            sim.setLine1Number(null);
            assertEquals("未知区域", MobileUtil.getLocal());
        } finally {
            lookup.stop();
        }
    }

    @Test
    public void textAndDataSmsGoOutAndTheSentResultReachesTheListenerOfTheLatestSend() throws Exception {
        Binder binder = new Binder();
        // Any ISms call gets 1 where an int is returned, false for a boolean, null otherwise, and
        // asBinder gives the binder below, so registering it under isms lets SmsManager calls
        // reach a service that does nothing.
        IInterface isms = (IInterface) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] {ISms.class},
                (proxy, method, args) -> method.getName().equals("asBinder") ? binder
                        : method.getReturnType() == int.class ? 1 : method.getReturnType() == boolean.class ? false : null);
        binder.attachInterface(isms, "com.android.internal.telephony.ISms");
        ShadowServiceManager.addBinderService("isms", ISms.class, isms);
        ShadowSmsManager device = shadowOf(SmsManager.getDefault());
        List<String> results = new ArrayList<>();

        // Two hundred characters exceed one SMS, so sendSMS splits the text; the last part sent
        // must be a strict tail of it, and that part's sent intent is the one fired.
        String text = "0123456789".repeat(20);
        MobileUtil.sendSMS("10086", text, code -> results.add("text " + code));
        ShadowSmsManager.TextSmsParams part = device.getLastSentTextMessageParams();
        assertEquals("10086", part.getDestinationAddress());
        assertTrue(part.getText().length() < text.length() && text.endsWith(part.getText()));
        part.getSentIntent().send(activity, Activity.RESULT_OK, null);
        // Idling the main looper lets the fired result be delivered before the data message is
        // sent.
        shadowOf(Looper.getMainLooper()).idle();

        MobileUtil.sendDataSMS("10658", new byte[] {1, 2, 3}, code -> results.add("data " + code));
        ShadowSmsManager.DataMessageParams data = device.getLastSentDataMessageParams();
        // The data message must go to port 0 with the bytes unchanged.
        assertEquals("10658 0 [1, 2, 3]", data.getDestinationAddress() + " " + data.getDestinationPort() + " " + Arrays.toString(data.getData()));
        data.getSentIntent().send(activity, SmsManager.RESULT_ERROR_NO_SERVICE, null);
        shadowOf(Looper.getMainLooper()).idle();

        // Each code reaches only the callback of its own send: RESULT_OK for the text,
        // RESULT_ERROR_NO_SERVICE for the data message.
        assertEquals(List.of("text " + Activity.RESULT_OK, "data " + SmsManager.RESULT_ERROR_NO_SERVICE), results);
    }
}
