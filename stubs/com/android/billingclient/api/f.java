// Stand-in for Google Play billing's billing-flow params (obfuscated name f): keeps the SkuDetails.
package com.android.billingclient.api;

public class f {
    final SkuDetails skuDetails;

    private f(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public static a b() {
        return new a();
    }

    public static class a {
        private SkuDetails skuDetails;

        public a b(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public f a() {
            return new f(skuDetails);
        }
    }
}
