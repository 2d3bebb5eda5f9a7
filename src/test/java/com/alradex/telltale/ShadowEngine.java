package com.alradex.telltale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native engine (libmain, not rebuilt): takes TelltaleActivity's native calls and
 * records what the engine was handed, one line a call.
 */
@Implements(TelltaleActivity.class)
public class ShadowEngine extends ShadowActivity {
    /**
     * This list is static and shared by all tests, so each setUp clears it. Entries are strings,
     * so a test compares a whole call with one assertEquals.
     */
    public static final List<String> calls = new ArrayList<>();

    @Implementation
    protected static void nativeOnPermissionComplete(int permission, boolean value) {
        calls.add("permission " + permission + " " + value);
    }

    @Implementation
    protected static void nativeOnPurchaseComplete(String sku, boolean value, String msg) {
        // Recorded as "purchase <sku> <value> <msg>". The tests build this exact text.
        calls.add("purchase " + sku + " " + value + " " + msg);
    }
}
