// Stand-in for Amazon mobile ads' AdProperties: the type of a loaded ad.
package com.amazon.device.ads;

public class AdProperties {
    public enum AdType { IMAGE_BANNER }

    private final AdType type;

    public AdProperties(AdType type) {
        this.type = type;
    }

    public AdType getAdType() {
        return type;
    }
}
