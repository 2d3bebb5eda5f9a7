/*
 * Holds purchase flags and billing details for one product, kept in a static set where sku alone
 * decides equality, so each sku has at most one record.
 */
package com.alradex.telltale;

import com.android.billingclient.api.ProductDetails;

import java.util.HashSet;
import java.util.Set;

public class SkuInfo {
    public String sku;
    public boolean enabled = false;
    public boolean purchased = false;
    public ProductDetails productDetails = null;
    public static Set<SkuInfo> SkuInfos = new HashSet<SkuInfo>();


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SkuInfo)) return false;

        SkuInfo skuInfo = (SkuInfo) o;

        return this.sku.equals(skuInfo.sku);
    }

    @Override
    public int hashCode() {
        return this.sku.hashCode();
    }

    public static void AddSkuInfo(SkuInfo in_skuInfo){

        // HashSet.add keeps an existing equal element, so the old record is removed first to let
        // the new object replace it.
        SkuInfos.remove(in_skuInfo);
        SkuInfos.add(in_skuInfo);
    }

    public static SkuInfo GetSkuInfo(String in_sku){
        for (SkuInfo skuInfo : SkuInfos) {
            if(skuInfo.sku.equals(in_sku)){
                return skuInfo;
            }
        }

        // An unknown sku gets a fresh disabled, unpurchased record that is not added to SkuInfos.
        SkuInfo newSkuInfo = new SkuInfo();
        newSkuInfo.sku = in_sku;
        newSkuInfo.enabled = false;
        newSkuInfo.purchased = false;

        return newSkuInfo;
    }
}
