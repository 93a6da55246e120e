/*
 * Stand-in for the cocos2d-x engine's Cocos2dxActivity, which no registry serves: a plain
 * Activity whose getContext() is the activity that last ran its onCreate. No engine, no GL view.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    private static Context sContext = null;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
    }
}
