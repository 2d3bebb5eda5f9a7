/*
 * Lists the store product IDs for four episodes and a season bundle, and gathers them into a
 * static set for callers that need them all.
 */
package com.alradex.telltale;

import java.util.HashSet;
import java.util.Set;

public enum MySKU {

    EPISODE2("com.alradex.wds300.episode2"),
    EPISODE3("com.alradex.wds300.episode3"),
    EPISODE4("com.alradex.wds300.episode4"),
    EPISODE5("com.alradex.wds300.episode5"),
    SEASON("com.alradex.wds300.multi");

    private String        sku;
    /**
     * getAll returns this same set, so a change made through it is seen by every later caller.
     */
    private static Set<String> SKUS = new HashSet<String>();
    static
    {
        SKUS.add(EPISODE2.getSku());
        SKUS.add(EPISODE3.getSku());
        SKUS.add(EPISODE4.getSku());
        SKUS.add(EPISODE5.getSku());
        SKUS.add(SEASON.getSku());
    }

    MySKU(String inSKU) {
        sku = inSKU;
    }

    public String getSku()
    {
        return sku;
    }

    public static Set<String> getAll()
    {
        return SKUS;
    }
}
