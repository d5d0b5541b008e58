// Stand-in for the Yandex Mobile Ads SDK, which no registry here serves: it shows and loads no ad.
package com.yandex.mobile.ads.common;

public final class ImpressionData {
}
