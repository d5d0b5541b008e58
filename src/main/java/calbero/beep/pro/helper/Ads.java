/*
 * Loads a Yandex Mobile Ads banner into a view of an activity or dialog unless the app is in its
 * pro state. showBanner initializes the SDK, stores the chosen banner view in the static mAdView,
 * sets its unit and size, and posts postBanner on a shared Handler. postBanner then registers a
 * listener and starts the load. Because the view is static and read only when postBanner runs, a
 * later showBanner call redirects a pending load to its own view.
 */
package calbero.beep.pro.helper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.yandex.mobile.ads.banner.AdSize;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.common.MobileAds;

import calbero.beep.pro.App;
import calbero.beep.pro.R;

public class Ads {


    public static final String YANDEX_MOBILE_ADS_TAG = "YandexMobileAds";

    /**
     * Created lazily by the first showBanner call that posts a load; new Handler() binds to that
     * calling thread's Looper.
     */
    public static Handler mAdHandler;
    public static BannerAdView mAdView;

    /**
     * Only load failures are logged. Any exception, such as one from a null mAdView, is swallowed.
     */
    public static final Runnable postBanner = new Runnable() {
        @Override
        public void run() {
            try {
                // Создание объекта таргетирования рекламы
                final AdRequest adRequest = new AdRequest.Builder().build();
                // Регистрация слушателя
                mAdView.setBannerAdEventListener(new BannerAdEventListener() {
                    @Override
                    public void onAdLoaded() {
                        // Вызывается при успешной загрузке объявления
                    }
                    @Override
                    public void onAdFailedToLoad(final AdRequestError error) {
                        // Вызывается, если не удалось загрузить рекламу
                        Log.d(YANDEX_MOBILE_ADS_TAG, String.valueOf(error));
                    }
                    @Override
                    public void onAdClicked() {
                        // Вызывается при клике на рекламное объявление
                    }
                    @Override
                    public void onLeftApplication() {
                        // Вызывается при переходе приложения к действию, вызванному нажатием на рекламное объявление
                    }
                    @Override
                    public void onReturnedToApplication() {
                        // Вызывается при возврате в приложение после закрытия страницы, открытой по объявлению
                    }
                    @Override
                    public void onImpression(ImpressionData impressionData) {
                        // Вызывается при завершении показа
                    }
                });
                // Начало загрузки объявления
                mAdView.loadAd(adRequest);
            } catch (Throwable ex){
            }
        }
    };


    /**
     * Treats NameNotFoundException as not installed; flags 0 asks only for basic package info.
     */
    private static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void showBanner(Context context, Activity activity, View view, int global){

        MobileAds.initialize(context, () -> Log.d(YANDEX_MOBILE_ADS_TAG, "SDK initialized"));

        // global picks the source: 0 looks up the activity layout's banner, 1 the dialog's. With
        // any other value, or 1 with a null view, mAdView keeps its earlier value.
        if(global == 0) mAdView = activity.findViewById(R.id.banner_ad_view);
        if(global == 1 && view != null) mAdView = view.findViewById(R.id.banner_ad_view_dialog);

        try {

            mAdView.setAdUnitId("YOUR_AD_UNIT_ID");

            // Sets a sticky banner sized for a width of 400.
            mAdView.setAdSize(AdSize.stickySize(400));

            // A load is posted 200 ms later only when the calbero.beep.pro package is not found
            // and App.ProCheck() is false.
            boolean na = !isPackageInstalled("calbero.beep.pro", activity.getPackageManager());
            if(App.ProCheck()) na = false;
            if (na && !App.ProCheck()) {
                if(mAdHandler == null) mAdHandler = new Handler();
                mAdHandler.postDelayed(postBanner, 200);
            }

        } catch (Throwable ex){
        }
        
    }


    //END CLASS
}
