/*
 * Reads device and manifest values through the context that Cocos2dxActivity.getContext() returns:
 * the Android ID from secure settings, and application meta-data entries as text.
 */
package com.drasano;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.cocos2dx.lib.Cocos2dxActivity;

public class SWavesHelper {
    public static String getUDID() {
        Context context = Cocos2dxActivity.getContext();
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
    
    // 读取 AndroidManifest.xml 中的 meta-data
    public static String getPackageValue(String key) {
        Context context = Cocos2dxActivity.getContext();
        try {
            // GET_META_DATA must be passed, or the returned ApplicationInfo carries no metaData
            // bundle.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.containsKey(key)) {
                return String.valueOf(info.metaData.get(key));
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // No meta-data, a missing key or a not-found package all end here with the empty string.
        return "";
    }
}
