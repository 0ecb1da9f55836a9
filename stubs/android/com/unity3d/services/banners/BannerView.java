// Stand-in for Unity Ads' BannerView: a plain, empty Android view. load() reports
// onBannerFailedToLoad (no fill), posted to the main looper, unless
// UnityAds.setTestFill(true): then it posts onBannerLoaded, then onBannerShown.
package com.unity3d.services.banners;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.unity3d.ads.UnityAds;

public class BannerView extends FrameLayout {
    private IListener listener;

    /**
     * The placementId and size are not kept, so the view stays empty even after a fill, unlike the
     * real BannerView, which shows the loaded banner.
     */
    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
    }

    public void setListener(IListener listener) {
        this.listener = listener;
    }

    public void load() {
        boolean fill = UnityAds.isTestFill();
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            IListener l = listener;
            if (l == null) {
                return;
            }
            if (fill) {
                l.onBannerLoaded(this);
            } else {
                l.onBannerFailedToLoad(this, new BannerErrorInfo());
            }
        });
        if (fill) {
            main.post(() -> {
                if (listener != null) {
                    listener.onBannerShown(this);
                }
            });
        }
    }

    public interface IListener {
        void onBannerLoaded(BannerView bannerAdView);

        void onBannerShown(BannerView bannerAdView);

        void onBannerClick(BannerView bannerAdView);

        void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo);

        void onBannerLeftApplication(BannerView bannerAdView);
    }
}
