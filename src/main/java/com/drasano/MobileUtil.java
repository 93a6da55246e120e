/*
 * Reads SIM and subscriber identifiers through TelephonyManager, classifies the carrier from the
 * SIM operator code, looks up a region for the line number on a web page, and sends text or data
 * SMS. Each identifier getter first calls getSimState and returns "" without querying when the SIM
 * is not ready. All methods use Cocos2dxActivity.getContext() as their Context. sendSMS and
 * sendDataSMS share static pending intents and a static listener: the first send of either kind
 * creates both intents and registers two broadcast receivers. Later sends only replace the
 * listener, so each sent-result goes to whichever listener was passed most recently.
 */
package com.drasano;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class MobileUtil {
    /**
     * resultCode is the broadcast result code delivered for the sent intent.
     */
    public interface SendSMSListener{
        void onResult(int resultCode);
    }

    /**
     * getMobileType returns the ordinal: Unknown 0, ChinaMobile 1, ChinaUnicom 2, ChinaTelecom 3.
     */
    public enum MobileType {
        Unknown,
        ChinaMobile,
        ChinaUnicom,
        ChinaTelecom
    }
    // IMSI 获取
    public static String getImsi() {
        final Context app = Cocos2dxActivity.getContext();
        // Stays "" when the SIM is not ready.
        String imsi = "";
        if (getSimState(app)) {
            TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            imsi = tm.getSubscriberId();
        }
        return imsi;
    }
    
    // IMEI 获取
    public static String getImei() {
        final Context app = Cocos2dxActivity.getContext();
        String imei = "";
        // Gated on SIM readiness like the other getters, so without a ready SIM the device id is
        // not read at all.
        if (getSimState(app)) {
            TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
        }
        return imei;
    }
    
    public static String getICCID() {
        final Context app = Cocos2dxActivity.getContext();
        String iccid = "";
        if (getSimState(app)) {
            TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            iccid = tm.getSimSerialNumber();
        }
        return iccid;
    }
    
    // 判断卡状态
    private static boolean getSimState(Context context) {
        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telMgr.getSimState();
        // Only SIM_STATE_READY yields true; every other state, such as absent or locked, gives
        // false.
        boolean result = true;
        switch (simState) {
            case TelephonyManager.SIM_STATE_READY:
                result = true; // 良好状态
                break;
            default:
                result = false;
        }
        return result;
    }
    
    // 获取运营商代码
    private static String getOperator(Context context) {
        // The SIM operator code as a string; "" when the SIM is not ready or the platform returns
        // null.
        String operator = "";
        if (getSimState(context)) {
            TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String operatorTmp = telMgr.getSimOperator();
            if (operatorTmp != null) {
                operator = operatorTmp;
            }
        }
        return operator;
    }
    
    /* 获取电话号码 */
    public static String getTelNumber() {
        final Context app = Cocos2dxActivity.getContext();
        // "" when the SIM is not ready or the carrier reports no line number.
        String tel = "";
        if (getSimState(app)) {
            TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            String strTmp = tm.getLine1Number();
            if (null != strTmp) {
                tel = strTmp;
            }
        }
        return tel;
    }
    
    /* 获取运营商 */
    public static int getMobileType() {
        // Returns the enum ordinal, not the enum. For example, "46001" parses to 46001, matches
        // the ChinaUnicom case and returns 2. An empty operator gives Unknown (0) without parsing.
        final Context app = Cocos2dxActivity.getContext();
        String operator = getOperator(app);
        int resultType = -1;
        if (TextUtils.isEmpty(operator)) {
            resultType = MobileType.Unknown.ordinal();
        }
        else {
            // A non-numeric operator leaves this at 0, which matches no case and falls to Unknown.
            int operatorCode = 0;
            try {
                operatorCode = Integer.parseInt(operator);
            }
            catch (NumberFormatException e) {
                e.printStackTrace();
            }
            switch (operatorCode) {
                case 46000:
                case 46002:
                case 46007:
                case 46020:
                    resultType = MobileType.ChinaMobile.ordinal();
                    break;
                case 46001:
                case 46006:
                    resultType = MobileType.ChinaUnicom.ordinal();
                    break;
                case 46003:
                case 46005:
                case 46011:
                    resultType = MobileType.ChinaTelecom.ordinal();
                    break;
                default:
                    resultType = MobileType.Unknown.ordinal();
                    break;
            }
        }
        return resultType;
    }
    
    /**
     * Performs a blocking HTTP fetch, so Android will not allow it on the main thread; network
     * errors surface as IOException to the caller.
     */
    public static String getLocal() throws IOException {
        // 获取号码
        String mobile = getTelNumber();
        // 号码为空则返回
        String province;
        // Without a number, a fixed placeholder is returned and no request is made.
        if (TextUtils.isEmpty(mobile)) {
            province = "未知区域";
        }
        else {
            String url = "http://www.ip138.com:8080/search.asp?action=mobile&mobile=%s";
            // The phone number is substituted for the %s query parameter.
            Document doc = Jsoup.connect(String.format(url, mobile)).get();
            Elements dataList = doc.getElementsByClass("tdc2");
            // Takes the text of the second element with class "tdc2"; with fewer than two matches,
            // get(1) throws IndexOutOfBoundsException.
            province = dataList.get(1).text();
        }
        return province;
    }
    
    /**
     * Built once and reused by every later text or data send.
     */
    private static PendingIntent sendIntent = null;
    private static PendingIntent backIntent = null;
    /**
     * The sent receiver reads this field when each broadcast arrives, not when the message was
     * queued.
     */
    private static SendSMSListener smsListener = null;
    public static void sendSMS(String phoneNumber, String message, final SendSMSListener sendSMSListener) {
        smsListener = sendSMSListener;
        // Setup runs only while both intents are still null, so receivers are registered once per
        // process.
        if (sendIntent == null && backIntent == null) {
            Context context = Cocos2dxActivity.getContext();

            String SENT_SMS_ACTION = "SENT_SMS_ACTION";
            Intent sIntent = new Intent(SENT_SMS_ACTION);
            sendIntent = PendingIntent.getBroadcast(context, 0, sIntent, 0);
            //注册BroadcastReceiver
            context.registerReceiver(new BroadcastReceiver(){
                @Override
                public void onReceive(Context _context, Intent _intent) {
                    // getResultCode carries Activity.RESULT_OK or an SmsManager error code for the
                    // sent part.
                    smsListener.onResult(getResultCode());
                }
            }, new IntentFilter(SENT_SMS_ACTION));
        
            String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";
            Intent deliverIntent = new Intent(DELIVERED_SMS_ACTION);
            backIntent = PendingIntent.getBroadcast(context, 0, deliverIntent, 0);
            // Delivery reports are received but ignored.
            context.registerReceiver(new BroadcastReceiver(){
                @Override
                public void onReceive(Context _context, Intent _intent) {
                }
            }, new IntentFilter(DELIVERED_SMS_ACTION));
        }
        
        SmsManager smsManager = SmsManager.getDefault();
        // divideMessage splits long text into parts, and each part is sent with the same sent
        // intent. The listener therefore fires once per part: a message split into 3 parts gives 3
        // onResult calls.
        List<String> divideContents = smsManager.divideMessage(message); 
        for (String text : divideContents) {
            smsManager.sendTextMessage(phoneNumber, null, text, sendIntent, backIntent);
        }
    }

    /**
     * Sends the bytes as one data message to destination port 0, without splitting, using the same
     * shared intents and receivers as sendSMS.
     */
    public static void sendDataSMS(String phoneNumber, byte[] message, final SendSMSListener sendSMSListener) {
        smsListener = sendSMSListener;
        if (sendIntent == null && backIntent == null) {
            Context context = Cocos2dxActivity.getContext();

            String SENT_SMS_ACTION = "SENT_SMS_ACTION";
            Intent sIntent = new Intent(SENT_SMS_ACTION);
            sendIntent = PendingIntent.getBroadcast(context, 0, sIntent, 0);
            //注册BroadcastReceiver
            context.registerReceiver(new BroadcastReceiver(){
                @Override
                public void onReceive(Context _context, Intent _intent) {
                    smsListener.onResult(getResultCode());
                }
            }, new IntentFilter(SENT_SMS_ACTION));
        
            String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";
            Intent deliverIntent = new Intent(DELIVERED_SMS_ACTION);
            backIntent = PendingIntent.getBroadcast(context, 0, deliverIntent, 0);
            context.registerReceiver(new BroadcastReceiver(){
                @Override
                public void onReceive(Context _context, Intent _intent) {
                }
            }, new IntentFilter(DELIVERED_SMS_ACTION));
        }
        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendDataMessage(phoneNumber, null, (short)0, message, sendIntent, backIntent);
    }
}
