/*
 * Stand-in for SDL's Java activity (not served). The real one loads the native engine and runs it
 * on a thread of its own; that engine is not rebuilt here. This keeps only what the game's
 * activities use: the singleton that onCreate sets, the static context getter and the lifecycle
 * that Activity gives.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class SDLActivity extends Activity {
    protected static SDLActivity mSingleton;

    public static Context getContext() {
        return mSingleton;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
    }
}
