// Stand-in for the Yandex Mobile Ads SDK, which no registry here serves: it shows and loads no ad.
package com.yandex.mobile.ads.common;

import android.content.Context;

public final class MobileAds {

    public static void initialize(Context context, InitializationListener listener) {
        listener.onInitializationCompleted();
    }
}
