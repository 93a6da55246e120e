/*
 * Fans out activity lifecycle, key, result and state-save callbacks to registered Listener objects
 * through one shared instance from Instance(). It keeps a list of general listeners, a list of
 * candidate social delegates, and one selected delegate that is picked from the candidates by
 * name. onCreate reaches every listener and every candidate, while the other callbacks reach the
 * general listeners plus only the selected delegate. A delegate must therefore be selected before
 * those callbacks arrive if it is to receive them.
 */
package com.drasano;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxActivity;

public class ActivityEventDispatcher {
    public static final String Tag = "ActivityEventDispatcher";
    
    /**
     * Every callback defaults to a no-op, so a subclass overrides only what it needs; onKeyPressed
     * defaults to false, meaning the key is not consumed.
     */
    public abstract static class Listener {
        public void onCreate(Bundle savedInstanceState) {
        }
        
        public void onEvent(EventType evt) {
        }
        
        public boolean onKeyPressed(KeyType evt) {
            return false;
        }
        
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        }
        
        public void onSaveInstanceState(Bundle outState) {
        }
        
        /**
         * setSocialDelegateWithName matches delegates against this value; the default is the empty
         * string.
         */
        public String getName() {
            return "";
        }
    }
    
    public static enum EventType {
        DESTROY,
        FINISH,
        START,
        STOP,
        PAUSE,
        RESUME,
    }
    
    public static enum KeyType {
        BACK,
        MENU,
    }
    static ActivityEventDispatcher _inst = null;
    
    /**
     * Created on the first call and returned unchanged on every later call.
     */
    public static ActivityEventDispatcher Instance() {
        if (_inst == null)
            _inst = new ActivityEventDispatcher();
        return _inst;
    }
    
    /**
     * Receive every dispatched callback, in the order they were added.
     */
    public ArrayList<Listener> _listeners;
    /**
     * Candidates get onCreate directly but the other callbacks only while one of them is the
     * selected _socialDelegate.
     */
    public ArrayList<Listener> _socialDelegates;
    /**
     * Null means the non-create callbacks go to _listeners alone.
     */
    public Listener _socialDelegate;
    
    public ActivityEventDispatcher() {
        _listeners = new ArrayList<Listener>();
        _socialDelegates = new ArrayList<Listener>();
        _socialDelegate = null;
    }
    
    /**
     * The cast holds only while the cocos context is a Cocos2dxActivity.
     */
    public static Cocos2dxActivity GetActivity() {
        return (Cocos2dxActivity) Cocos2dxActivity.getContext();
    }
    
    public static Context GetContext() {
        return Cocos2dxActivity.getContext();
    }
    
    /**
     * Null and an instance already present (by equals) are ignored, so registering twice never
     * causes double dispatch; returning this allows chained calls.
     */
    public ActivityEventDispatcher addListener(Listener e) {
        if (e != null && !_listeners.contains(e)) {
            _listeners.add(e);
        }
        return this;
    }
    
    public ActivityEventDispatcher addSocialDelegate(Listener e) {
        if (e != null && !_socialDelegates.contains(e)) {
            _socialDelegates.add(e);
        }
        return this;
    }
    
    public ActivityEventDispatcher setSocialDelegate(Listener e) {
        _socialDelegate = e;
        return this;
    }
    
    /**
     * A null name or an empty candidate list clears the selection; otherwise the first candidate
     * whose getName equals name is selected. When nothing matches, the previous selection stays:
     * with candidates "a" and "b", asking for "c" changes nothing.
     */
    public ActivityEventDispatcher setSocialDelegateWithName(String name) {
        if (name == null || _socialDelegates.isEmpty()) {
            setSocialDelegate(null);
        } else {
            for (Listener delegate : _socialDelegates) {
                if (delegate.getName().equals(name)) {
                    setSocialDelegate(delegate);
                    break;
                }
            }
        }
        
        return this;
    }
    
    /**
     * Static entry point that acts on the shared instance.
     */
    public static void SetSocialDelegateWithName(String name) {
        ActivityEventDispatcher.Instance().setSocialDelegateWithName(name);
    }
    
    public void onCreate(Bundle savedInstanceState) {
        for (Listener c : _listeners) {
            c.onCreate(savedInstanceState);
        }
        // Candidates are created whether or not they are selected, so any of them can be chosen
        // later.
        for (Listener c : _socialDelegates) {
            c.onCreate(savedInstanceState);
        }
    }
    
    public void onEvent(EventType evt) {
        for (Listener c : _listeners) {
            c.onEvent(evt);
        }
        if (_socialDelegate != null) {
            _socialDelegate.onEvent(evt);
        }
    }
    
    /**
     * The selected delegate sees the result before the general listeners do.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (_socialDelegate != null) {
            _socialDelegate.onActivityResult(requestCode, resultCode, data);
        }
        for (Listener c : _listeners) {
            c.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    public void onSaveInstanceState(Bundle outState) {
        if (_socialDelegate != null) {
            _socialDelegate.onSaveInstanceState(outState);
        }
        for (Listener c : _listeners) {
            c.onSaveInstanceState(outState);
            
        }
    }
    
    /**
     * The first listener that returns true ends dispatch. With listeners A (false) and B (true),
     * the result is true and neither later listeners nor the delegate are asked. The delegate's
     * answer counts only when no listener consumed the key.
     */
    public boolean onKeyPressed(KeyType keyType) {
        for (Listener c : _listeners) {
            if (c.onKeyPressed(keyType))
                return true;
        }
        if (_socialDelegate != null) {
            return _socialDelegate.onKeyPressed(keyType);
        }
        return false;
    }
}
