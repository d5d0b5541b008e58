// Stand-in for the Yandex Mobile Ads SDK, which no registry here serves: it shows and loads no ad.
package com.yandex.mobile.ads.common;

public final class AdRequestError {

    private final String description;

    public AdRequestError(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
