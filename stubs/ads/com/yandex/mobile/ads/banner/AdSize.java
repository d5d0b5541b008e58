// Stand-in for the Yandex Mobile Ads SDK, which no registry here serves: it shows and loads no ad.
package com.yandex.mobile.ads.banner;

public final class AdSize {

    private final int width;

    private AdSize(int width) {
        this.width = width;
    }

    public static AdSize stickySize(int width) {
        return new AdSize(width);
    }
}
