// Stand-in for Google Play billing's sku-details params (obfuscated name j): the skus and item type asked for.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class j {
    final List<String> skus;
    final String itemType;

    private j(List<String> skus, String itemType) {
        this.skus = skus;
        this.itemType = itemType;
    }

    public static a_2 c() {
        return new a_2();
    }

    public static class a_2 {
        private List<String> skus = new ArrayList<>();
        private String itemType;

        public a_2 b(List<String> skus) {
            this.skus = new ArrayList<>(skus);
            return this;
        }

        public a_2 c(String itemType) {
            this.itemType = itemType;
            return this;
        }

        public j a() {
            return new j(skus, itemType);
        }
    }
}
