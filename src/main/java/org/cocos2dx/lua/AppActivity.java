/*
 * Game activity that forwards each lifecycle callback, activity result, saved state and Back or
 * Menu press to the ActivityEventDispatcher singleton, and asks Purchase for its pay info at each
 * creation. Lifecycle, result and save events go to the dispatcher after the base class has done
 * its work; only finish is reported before it. A Back or Menu press is consumed when the
 * dispatcher reports it handled, and otherwise goes to the base class.
 */
package org.cocos2dx.lua;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.drasano.ActivityEventDispatcher;
import com.drasano.ActivityEventDispatcher.EventType;
import com.drasano.ActivityEventDispatcher.KeyType;
import com.drasano.Purchase;
import com.drasano.SWavesHelper;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
    public static String UID = "";
    
    /**
     * Reads the manifest meta-data entry named channel, giving the empty string when it is absent.
     */
    public static String internalGetChannel() {
        return SWavesHelper.getPackageValue("channel");
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityEventDispatcher.Instance().onCreate(savedInstanceState);
        // Runs on every creation of the activity; PurchaseTest waits on AsyncTask's serial
        // executor for the fetch this starts.
        Purchase.getInstance().getPayInfo();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        ActivityEventDispatcher.Instance().onEvent(EventType.START);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        ActivityEventDispatcher.Instance().onEvent(EventType.RESUME);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        ActivityEventDispatcher.Instance().onEvent(EventType.PAUSE);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        ActivityEventDispatcher.Instance().onEvent(EventType.STOP);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityEventDispatcher.Instance().onEvent(EventType.DESTROY);
    }
    
    @Override
    public void finish() {
        // Sent before super.finish(), so listeners run while isFinishing() still reports false.
        ActivityEventDispatcher.Instance().onEvent(EventType.FINISH);
        super.finish();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityEventDispatcher.Instance().onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ActivityEventDispatcher.Instance().onSaveInstanceState(outState);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each check asks the dispatcher only for its own key code, and only a true answer
        // consumes the press; an unconsumed Back reaches the base class, which finishes the
        // activity, as the test's third Back press shows.
        if (keyCode == KeyEvent.KEYCODE_BACK && ActivityEventDispatcher.Instance().onKeyPressed(KeyType.BACK)) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU && ActivityEventDispatcher.Instance().onKeyPressed(KeyType.MENU)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
