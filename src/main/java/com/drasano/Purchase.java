/*
 * Client side of a payment backend reached by HTTP POST to a single URL, with the operation chosen
 * by the cmd and _cmd form fields. getPayInfo loads, on a background task, which prices each
 * payment channel supports into priceData, which isSupportPurchaser then consults. getPrepayId
 * asks the server for an order id and hands it to a callback on the UI thread.
 * startPostVerification polls the order's status on timer threads with growing delays, counting
 * attempts per order id in oid_v_times, until success, a definite failure or MAX_VERIFICATE_TIME
 * attempts. Requests carry SIM identifiers from MobileUtil plus user, device and channel values
 * from other classes.
 */
package com.drasano;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.cocos2dx.lua.AppActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    /**
     * Created on first use and shared afterwards.
     */
    private static Purchase _instance = null;
    public static Purchase getInstance(){
        if(_instance == null)
            _instance = new Purchase();
        return _instance;
    }
    
    public static final String PAYKEY_dianxin = "dianxin";
    public static final String PAYKEY_jinyou = "jinyou";
    public static final String PAYKEY_jidi = "jidi";
    public static final String PAYKEY_shengfeng = "shengfeng";
    public static final String PAYKEY_mvp = "mvp";
    public static final String PAYKEY_vsofopay = "vsofopay";
    public static final String PAYKEY_liantong = "liantong";
    public static final String PAYKEY_wanle = "wanle";
    public static final String PAYKEY_langtian = "langtian";
    public static final String PAYKEY_mm = "mm";
    
    /**
     * Maps a payment channel name to an array of supported price strings; null until a fetch
     * succeeds.
     */
    private static JSONObject priceData = null;
    
    /**
     * Incremented at the start of every fetch, whether or not it succeeds.
     */
    private static int getPayInfo_Times = 0;
    public void getPayInfo() {
        GetPayInfoTask task = new GetPayInfoTask();
        task.execute();
    }
    
    /**
     * Becomes true once data has loaded or after the third attempt. After three failed fetches,
     * priceData is null, the count is 3, and the result is true, so callers stop waiting.
     */
    public static Boolean hasGetPayInfo(){
        return priceData != null || getPayInfo_Times > 2;
    }
    
    /**
     * Until data has loaded, every channel and price counts as supported. A channel missing from
     * priceData makes getJSONArray throw, which leaves tempArray null and returns false. Prices
     * are compared as exact strings, so "6" does not match "6.00".
     */
    public static Boolean isSupportPurchaser(String purchaserName, String price){
        if( priceData == null )
            return true;
        
        JSONArray tempArray = null;
        try {
            tempArray = priceData.getJSONArray(purchaserName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        if( tempArray == null )
            return false;
        
        String tempPrice = "";
        int len = tempArray.length();
        for(int i = 0; i < len; i++){
            try {
                tempPrice = tempArray.getString(i);
                if( tempPrice.equals(price) )
                    return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        return false;
    }
    
    public static final String VERIFICATION_URL = "http://payments.example/sundaesmash-zh/server/platform/PaymentInfo.php";
    /**
     * Cap on verification requests for one order id.
     */
    public static final int MAX_VERIFICATE_TIME = 6;  // 多少次验证
    
    /**
     * The callback receives "" when the request, the HTTP status or the JSON parsing fails.
     */
    public void getPrepayId(final String payType, final String iapProductID, final GetOidListener callBack){
        GetPrepayIdTask task = new GetPrepayIdTask(payType, iapProductID, callBack);
        task.execute();
    }
    
    /**
     * Per-order attempt counts stored as decimal strings; entries stay after verification ends, so
     * verifying the same oid again continues its count.
     */
    private HashMap<String, String> oid_v_times = new HashMap<String, String>();
    
    /**
     * The attempt count is raised before the request: 1 on the first call, then 2, 3 and so on.
     * That number decides whether a retry is allowed.
     */
    private void sendPostVerification(String cmd, String _cmd, String oid, String iap_id, VerificationListener verificationListener) {
        int VERIFICATE_TIME = 0;
        if (oid_v_times.get(oid) == null) {
            oid_v_times.put(oid, "1");
            VERIFICATE_TIME = 1;
        } else {
            VERIFICATE_TIME = Integer.parseInt(oid_v_times.get(oid)) + 1;
            oid_v_times.remove(oid);
            oid_v_times.put(oid, VERIFICATE_TIME + "");
        }
        try {
            HttpPost httpPost = new HttpPost(VERIFICATION_URL);
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("cmd", cmd));
            params.add(new BasicNameValuePair("_cmd", _cmd));
            params.add(new BasicNameValuePair("oid", oid));
            params.add(new BasicNameValuePair("iap_id", iap_id));
            params.add(new BasicNameValuePair("uid", AppActivity.UID));
            params.add(new BasicNameValuePair("udid", SWavesHelper.getUDID()));
            params.add(new BasicNameValuePair("iccid", MobileUtil.getICCID()));
            params.add(new BasicNameValuePair("imsi", MobileUtil.getImsi()));
            params.add(new BasicNameValuePair("channel", AppActivity.internalGetChannel()));
            params.add(new BasicNameValuePair("appversion", SWavesHelper.getPackageValue("version")));
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            HttpResponse httpResponse = new DefaultHttpClient().execute(httpPost);
            Log.e("sendPostVerification", VERIFICATE_TIME+"");
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                String result = EntityUtils.toString(httpResponse.getEntity());
                String resultStr = new JSONObject(result).getString("status");

                // "1" reports success with status 1.
                if (resultStr.equals("1")) {
                    verificationListener.onResult(iap_id, 1, "");
                }
                else if (resultStr.equals("-2")) {
                    // "-2" is reported as a failure with the message "already purchased".
                    verificationListener.onResult(iap_id, 0, "已购买");
                }
                else if (resultStr.equals("0")) {
                    // "0" schedules another attempt while under the cap. On attempt 6, 6 < 6
                    // fails, so the listener gets the timeout message and at most 6 requests are
                    // made.
                    if (VERIFICATE_TIME < MAX_VERIFICATE_TIME) {
                        startPostVerification(cmd, _cmd, oid, iap_id, verificationListener);
                    }
                    else {
                        verificationListener.onResult(iap_id, 0, "验证超时");
                    }
                }
                else {
                    // Any other status is a failure with an empty message.
                    verificationListener.onResult(iap_id, 0, "");
                }
            }
            else {
                Log.v("post-----", "连接错误");
                // A non-200 response is reported as a timeout immediately, without a retry.
                verificationListener.onResult(iap_id, 0, "验证超时");
            }
            
        }
        catch (Exception e) {
            // Any exception, including network errors and a missing "status" field, retries while
            // under the cap; after that, the listener gets status 0 with an empty message.
            if (VERIFICATE_TIME < MAX_VERIFICATE_TIME) {
                startPostVerification(cmd, _cmd, oid, iap_id, verificationListener);
            }
            else {
                verificationListener.onResult(iap_id, 0, "");
            }
        }
    }
    
    /**
     * The delay is count × 2000 + 3000 ms, using the count already stored: 3 s before the first
     * attempt, 5 s after one attempt, up to 13 s after five. Each call starts its own Timer
     * thread, so the listener runs on that thread, not the UI thread.
     */
    public void startPostVerification(final String cmd, final String _cmd, final String oid, final String iap_id, final VerificationListener verificationListener) {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                sendPostVerification(cmd, _cmd, oid, iap_id, verificationListener);
            }
        };
        int VERIFICATE_TIME = 0;
        if (oid_v_times.get(oid) != null) {
            VERIFICATE_TIME = Integer.parseInt(oid_v_times.get(oid));
        }
        
        Timer timer = new Timer();
        timer.schedule(timerTask, VERIFICATE_TIME * 2 * 1000 + 3000);
    }
    
    public interface VerificationListener {
        /**
         * status 1 means verified; 0 means failed, and message may be empty.
         */
        public void onResult(String iapId, int status, String message);
    }

    public interface GetOidListener {
        public void onResult(String oid);
    }
    
    private class GetPayInfoTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            // Counted before the request, so hasGetPayInfo sees attempts that later fail.
            Purchase.getPayInfo_Times++;
            
            try {
                String iccid = MobileUtil.getICCID();
                String imsi = MobileUtil.getImsi();
                
                HttpPost httpPost = new HttpPost(VERIFICATION_URL);
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("cmd", "public"));
                params.add(new BasicNameValuePair("_cmd", "isCharge"));
                params.add(new BasicNameValuePair("iccid", iccid));
                params.add(new BasicNameValuePair("imsi", imsi));  
                params.add(new BasicNameValuePair("channel", AppActivity.internalGetChannel()));
                httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                
                try {
                    HttpResponse httpResponse = new DefaultHttpClient().execute(httpPost);
                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                        String result = EntityUtils.toString(httpResponse.getEntity());
                        Log.e("-------------------", result);
                        try {
                            // priceData is assigned before the vsofopay reshaping. If that step
                            // throws, the raw data stays loaded with vsofopay still an object, and
                            // isSupportPurchaser then returns false for that channel.
                            priceData = new JSONObject(result).getJSONObject("data");
                            
                            // vsofopay holds one price array per carrier, keyed "yidong",
                            // "liantong" and "dianxin". The array for the SIM's carrier replaces
                            // the object so that vsofopay has the same shape as the other
                            // channels. For an Unknown carrier, the object is left unchanged.
                            JSONObject vsofopayData = priceData.getJSONObject("vsofopay");
                            JSONArray tempVsofopayDataArray = null;
                            if( MobileUtil.getMobileType() == MobileUtil.MobileType.ChinaMobile.ordinal() ){
                                tempVsofopayDataArray = vsofopayData.getJSONArray("yidong");
                            } else if( MobileUtil.getMobileType() == MobileUtil.MobileType.ChinaUnicom.ordinal() ){
                                tempVsofopayDataArray = vsofopayData.getJSONArray("liantong");
                            } else if( MobileUtil.getMobileType() == MobileUtil.MobileType.ChinaTelecom.ordinal() ){
                                tempVsofopayDataArray = vsofopayData.getJSONArray("dianxin");
                            }
                            
                            if( tempVsofopayDataArray != null ){
                                priceData.remove("vsofopay");
                                priceData.put("vsofopay", tempVsofopayDataArray);
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                        
                        
                    }
                }
                catch (ClientProtocolException e) {
                    e.printStackTrace();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
    
    private class GetPrepayIdTask extends AsyncTask<Void, Void, String> {
        private String _payType = "";
        private String _iapProductID = "";
        private GetOidListener _callBack = null;
        
        public GetPrepayIdTask(final String payType, final String iapProductID, final GetOidListener callBack) {
            _payType = payType;
            _iapProductID = iapProductID;
            _callBack = callBack;
        }
        
        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread with the order id, or "" when doInBackground got none.
            _callBack.onResult(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected String doInBackground(Void... arg0) {    
            String oid = "";    
            try {
                HttpPost httpPost = new HttpPost(VERIFICATION_URL);
                List<NameValuePair> tempparams = new ArrayList<NameValuePair>();
                tempparams.add(new BasicNameValuePair("cmd", "public"));
                tempparams.add(new BasicNameValuePair("_cmd", "getPrepayId"));
                tempparams.add(new BasicNameValuePair("payType", _payType));
                tempparams.add(new BasicNameValuePair("iap_id", _iapProductID));
                tempparams.add(new BasicNameValuePair("uid", AppActivity.UID));
                tempparams.add(new BasicNameValuePair("udid", SWavesHelper.getUDID()));
                tempparams.add(new BasicNameValuePair("iccid", MobileUtil.getICCID()));
                tempparams.add(new BasicNameValuePair("imsi", MobileUtil.getImsi()));
                tempparams.add(new BasicNameValuePair("channel", AppActivity.internalGetChannel()));
                
                httpPost.setEntity(new UrlEncodedFormEntity(tempparams, "UTF-8"));
                try {
                    HttpResponse httpResponse = new DefaultHttpClient().execute(httpPost);
                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                        String result = EntityUtils.toString(httpResponse.getEntity());
                        Log.e("-------------------", result);
                        try {
                            // The order id is read from the "data" field of the response; if it is
                            // missing, oid stays "".
                            oid = new JSONObject(result).getString("data");
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                        
                        
                    }
                }
                catch (ClientProtocolException e) {
                    e.printStackTrace();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return oid;
        }
    }
}
