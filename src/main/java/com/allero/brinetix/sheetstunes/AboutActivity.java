/*
 * Shows about and credit pages, buttons for buying ad removal and music, rating the app and
 * browsing other apps, and ads for unlicensed users. onCreate starts a background thread that
 * probes remote copies of the two pages and falls back to bundled assets, then sets up the ad
 * helpers, purchase handling through PurchaseHelper, a banner and a countdown-driven interstitial.
 * Licence state lives in isLicensed and hasMusicLicense, which onResume reads from preference keys
 * named like those PurchaseHelper writes. SheetDownloader's static flags pick the ad network and
 * let an ads purchase suppress banners.
 */
package com.allero.brinetix.sheetstunes;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.adcolony.sdk.AdColonyAdView;
import com.adcolony.sdk.AdColonyAdViewListener;
import com.adcolony.sdk.AdColonyZone;
import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.allero.billing.Utils.CatalogEntry;
import com.allero.billing.Utils.PurchaseHelper;
import com.allero.brinetix.sheetstunes.ads.AdColonyHelper;
import com.allero.brinetix.sheetstunes.ads.AmazonAdsHelper;
import com.allero.brinetix.sheetstunes.ads.SheetDownloader;
import app.download.AppUtils;

import java.io.IOException;
import java.io.InputStream;

public class AboutActivity extends Activity {

	WebView aboutView = null;
	WebView creditView = null;
	ImageView rateMeButton = null;
	Handler handler = null;
	/**
	 * Default to bundled assets; loadPagesTask switches each to a remote URL when that URL can be
	 * opened.
	 */
	String aboutUrl = "file:///android_asset/about.html";
	String creditUrl = "file:///android_asset/credit.html";

	private boolean isLicensed = false;
	private boolean hasMusicLicense = false;
	/**
	 * Set to this in onCreate and used where listeners need an Activity reference.
	 */
	Activity hostActivity = null;

	protected CatalogEntry noAdsEntry;

	protected CatalogEntry musicEntry;
	
	/**
	 * Runs off the main thread. For each page, a stream that opens without an IOException switches
	 * the URL, and the finally posts a load either way, so a network failure still shows the
	 * bundled page. The about page is posted before the credit check starts.
	 */
	Runnable loadPagesTask = new Runnable() {
		@Override
		public void run() {
			try {
				InputStream aboutPageStream = AppUtils.openStream("https://files.example/assets/about.html");
				// Assigned only after openStream succeeds; the stream is opened just to test
				// reachability and closed at once.
				aboutUrl = "https://files.example/assets/about.html";
				aboutPageStream.close();
			} catch (IOException e) {
				Log.d("about", e.toString());
			} finally {
				loadAboutPage();
			}

			try {
				InputStream creditPageStream = AppUtils.openStream("https://content.example/assets/credit.html");
				creditUrl = "https://content.example/assets/credit.html";
				creditPageStream.close();
			} catch (IOException e) {
			} finally {
				loadCreditPage();
			}
		}
	};

	/**
	 * WebView calls must run on the UI thread, so the load is posted to handler, which onCreate
	 * creates on the main thread.
	 */
	private void loadAboutPage() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				aboutView.loadUrl(aboutUrl);
			}
			
		});
	}

	private void loadCreditPage() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				creditView.loadUrl(creditUrl);
			}
			
		});
	}
	
	/**
	 * Number of onCreate calls between interstitials; it is both the countdown's default starting
	 * value and its reset value.
	 */
	final int interstitialFrequency = 4;

	
	AdLayout amazonAdView = null;
    PurchaseHelper purchaseHelper = null;
    AdColonyHelper adColonyHelper = null;
    private IronSourceAdsHelper ironSourceHelper = null;


    /**
     * Dispatches by view id. The ads button buys only while unlicensed; the music button buys
     * while unlicensed and otherwise shows a message and disables itself. Both purchases need
     * purchaseHelper, which is null when forceRedownload was set in onCreate.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
        public void onClick(View v) {
        	switch (v.getId()) {
        	
            case R.id.imgPayAds:
                if (!isLicensed && null != purchaseHelper) {
                    purchaseHelper.makePurchaseBySku(noAdsEntry.sku);
                }
            	break;

            case R.id.imgPayTunes:
                if (!hasMusicLicense) {
                    if (null != purchaseHelper) {
                        purchaseHelper.makePurchaseBySku(musicEntry.sku);
                    }
                }
                else {
                    Toast.makeText(AboutActivity.this, getString(R.string.validLicenseMsg), Toast.LENGTH_SHORT).show();
                    v.setEnabled(false);
                }
            	break;
            	
            case R.id.imgButRateme:
                try {
                    AppUtils.openMarketDetails(AboutActivity.this, AboutActivity.this.getPackageName());
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(AboutActivity.this, getApplicationContext().getText(R.string.unableToActivateGoogleStore),
                            Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.imgAboutOtherApps:
                try {
                    AppUtils.openMarketSearch(AboutActivity.this, "ExampleStudio/ExampleDeveloper");
                } catch (Exception e) {
                    Toast.makeText(AboutActivity.this, getString(R.string.unableToActivateGoogleStore) , Toast.LENGTH_SHORT).show();
                }
                Log.d("onClickImpl", "view id: " + v.getId());
                break;


                default:
                    Log.d("onClickImpl", "view id: " + v.getId());
                    break;
        	}
        }
	};

    /**
     * Returns early once SheetDownloader.showProgress is set, which an ads purchase sets. On fill,
     * existing children are removed so only the newest banner shows; on no fill, shouldCallFb true
     * only resets the HasShownFacebookADs preference, while false has IronSource load a banner
     * into the same container.
     */
    private void setupAdColonyBanner(LinearLayout container, final boolean shouldCallFb) {
        if (SheetDownloader.showProgress) {
            Log.d("AboutActivity", "Ad license found exiting ");
            return;
        }
        if (null == container) {
            container = findViewById(R.id.layout_home_native_ads);
        }

        if (null != adColonyHelper) {
            Log.d("AboutActivity", "AdColony banner call.");
            adColonyHelper.setBannerContainer(container);
            // Final copy so the anonymous listener can capture the container after the possible
            // reassignment above.
            final LinearLayout editedContainer = container;
            AdColonyAdViewListener adcolonyListener = new AdColonyAdViewListener() {

                @Override
                public void onRequestFilled(AdColonyAdView adView) {

                    Log.d("AboutActivity", "AdColonyAdViewListener onRequestFilled zoneID: " + adView.getZoneId());
                    // showProgress is checked again because a purchase may complete between the
                    // request and the fill.
                    if (null != editedContainer && !SheetDownloader.showProgress) {
                        if (editedContainer.getChildCount() > 0) {
                            Log.d("AboutActivity", "Ads Layout, RemoveAllViews is being called.");
                            editedContainer.removeAllViews();
                        }
                        editedContainer.addView(adView);
                        editedContainer.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onRequestNotFilled(AdColonyZone zone) {
                    super.onRequestNotFilled(zone);
                    Log.d("AboutActivity", "AdColony Banner onRequestNotFilled Not Filled zoneid: " + zone.getZoneID());
                    if (shouldCallFb) {
                        Log.d("AboutActivity", "ShouldCallFB is " + shouldCallFb + " calling the setupFacebookAds method ");
                        try {
                            AppUtils.setBooleanPreference(hostActivity, "HasShownFacebookADs", false);
                        }
                        catch (Exception ex) {
                            Log.d("AboutActivity", "Saving Settings HasShownFacebookAds failed. " + ex.toString());
                        }
                    }
                    else {
                        ironSourceHelper.setLicensed(isLicensed);
                        ironSourceHelper.loadBanner(editedContainer, null);
                    }
                }
            };

            if (adColonyHelper.requestBanner(adcolonyListener))
            {
                Log.d("AboutActivity", "AdColony ad request submitted.");
            }
        }
    }

    /**
     * The listener is registered before startBillingClient so no billing callback finds it unset.
     */
    private void setupPurchases() {
        purchaseHelper = new PurchaseHelper(this);
        purchaseHelper.setPurchaseListener(new PurchaseHelper.PurchaseListener() {
            @Override
            public void onPurchaseSucceeded(CatalogEntry entry) {
                if (null == entry) {
                    Log.d("AboutActivity", "purchaseSucceeded CatalogEntry cannot be Null");
                    return;
                }
                Log.d("AboutActivity", "purchaseSucceeded CatalogEntry " + entry);
                // For either ads SKU, sets the in-memory licence and showProgress so later banner
                // setups stop, and shows a success message.
                if (entry.sku == PurchaseHelper.skuAdsId || entry.sku == PurchaseHelper.skuAdsSubscription) {
                    Log.d("AboutActivity", "purchaseSucceeded handling Ads removal.");
                    SheetDownloader.showProgress = true;
                    isLicensed = true;
                    AppUtils.showMessage(getString(R.string.purchaseSuccessMsg), hostActivity);
                    Log.d("AboutActivity", "Ads removal purchased completed, we might need to review Ads");
                }
            }

            @Override
            public void onPurchaseFailed2(String skuFailed, int responseCode) {
                Log.d("AboutActivity", "purchaseFailed " + responseCode);
            }
        });

        purchaseHelper.startBillingClient();
    }

    /**
     * Uses an Amazon banner when forceRedownload is set, otherwise AdColony with shouldCallFb
     * false, so an unfilled AdColony banner falls back to IronSource.
     */
    void setupAdView() {

        if (isLicensed) {
            Log.d("AboutActivity", "IsLicensed is true exiting");
            return;
        }
		LinearLayout adLayout = findViewById(R.id.aboutLayoutAds);
        if (SheetDownloader.forceRedownload) {

            Log.d("AboutActivity", "setAdView Setting up Amazon Ads...");

            amazonAdView = AmazonAdsHelper.createAmazonBanner(adLayout, this);
            if (null != amazonAdView) {
                amazonAdView.setListener(new AdListener() {
                    @Override
                    public void onAdCollapsed(Ad ad) {

                    }

                    @Override
                    public void onAdExpanded(Ad ad) {

                    }

                    @Override
                    public void onAdLoaded(Ad ad, AdProperties adProperties) {
                        // The layout is made visible only after an ad has loaded.
                        adLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdFailedToLoad(Ad ad, AdError error) {

                    }

                    @Override
                    public void onAdDismissed(Ad ad) {

                    }
                });

            }
        }
        else {
	    	setupAdColonyBanner(adLayout, false);
		}
	}

	/**
	 * Decrements a persisted countdown on each call, starting from interstitialFrequency when
	 * unset. With 4, successive calls store 3, 2, 1, 0: at 2 IronSource loads and shows after a
	 * delay, and at 0 AdColony is requested and the count goes back to 4. With forceRedownload the
	 * count is not reset, so it keeps falling and the below-one branch runs on every call.
	 */
	void showInterstitialIfDue() {

	    if (!isLicensed && !SheetDownloader.showProgress) {
	    	int settingsCountdown = AppUtils.getIntSetting(this, "SettingsCountB4ShowAd", interstitialFrequency);
	    	// The pre-decrement inside this log call is the real decrement; removing the log line
	    	// would stop the countdown.
	    	Log.d("setInterstitialAd", "Settings Setting countB4Show: " + (--settingsCountdown));
	    	AppUtils.setIntPreference(this, "SettingsCountB4ShowAd", settingsCountdown);
            if (settingsCountdown == 2) {
                ironSourceHelper.loadInterstitial(null);
                Log.d("AboutActivity", "ironSourceAdsHelper.loadInterstitial() called");
                // The show attempt runs 1001 ms after the load request instead of immediately, and
                // passes the current licence flag first.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // we take a chance to set isLicensed, within IronSourceAdsHelper
                        ironSourceHelper.setLicensed(isLicensed);
                        Log.d("AboutActivity", "IronSource Ads trying to show Interstitial");
                        ironSourceHelper.showInterstitial();
                    }
                }, 1001L);
            }
	    	if (settingsCountdown < 1) {
			    if (SheetDownloader.forceRedownload) {
	                Log.d("AboutActivity", "Not yet implemented Amazon Ads");
			    }
			    else {
                    Log.d("AboutActivity", "setInterstitialAd() Calling thread of Interstitial AdColony");
                    // The AdColony request is deferred by 1002 ms through handler, while the
                    // counter reset below happens at once.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adColonyHelper.requestInterstitial();
                        }
                    }, 1002L);

                    AppUtils.setIntPreference(this, "SettingsCountB4ShowAd", interstitialFrequency);
			    }

	    	}
	    } else {
	    	Log.d("setInterstitialAd", "App is Licensed No Ads will show." );
	    }
	}

	/**
	 * Order matters: handler must exist before loadPagesTask starts because the thread posts
	 * through it, and the ad helpers must exist before setupAdView and showInterstitialIfDue use
	 * them. isLicensed is still false here since onResume has not run yet, so the ads button
	 * listener is always attached.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutlayout);
		handler = new Handler();
        hostActivity = this;
        aboutView = findViewById(R.id.aboutWebView);
        creditView = findViewById(R.id.creditWebView);
        new Thread(loadPagesTask).start();

        AdColonyHelper.configureZonesAsync(this);
        adColonyHelper = new AdColonyHelper(this);
        ironSourceHelper = new IronSourceAdsHelper(this, "YOUR_IRONSOURCE_APP_KEY");

        noAdsEntry = new CatalogEntry("com.allero.brinetix.sheetstunes.noads", R.string.noAds_, CatalogEntry.PurchaseType.MANAGED);
        musicEntry = new CatalogEntry("com.allero.brinetix.sheetstunes.tunes", R.string.payforMusicExplain, CatalogEntry.PurchaseType.MANAGED);

        rateMeButton = findViewById(R.id.imgButRateme);
        rateMeButton.setOnClickListener(clickListener);

        ImageView payBtn = findViewById(R.id.imgPayAds);
        if (null != payBtn) {
            if (!isLicensed) {
                payBtn.setOnClickListener(clickListener);
            }
        }

        payBtn = findViewById(R.id.imgPayTunes);
        if (null != payBtn) {
            payBtn.setOnClickListener(clickListener);
        }


        // With forceRedownload no PurchaseHelper is created, so the pay buttons make no purchase.
        if (!SheetDownloader.forceRedownload) {
            setupPurchases();
        }


        ImageButton btnOtherApps = findViewById(R.id.imgAboutOtherApps);
        if (btnOtherApps != null) {
            btnOtherApps.setOnClickListener(clickListener);
        }


        setupAdView();
        // Errors from the interstitial logic are logged so they cannot abort onCreate.
        try {
        	showInterstitialIfDue();
        }
        catch (Exception ex) {
        	Log.d("AboutActivity", "Exception after call to setInterstitialAd() \n" + ex.toString());
        }
	}


    @Override
	protected void onDestroy() {
		super.onDestroy();
        // Ends the billing connection together with the screen.
        if (null != purchaseHelper) {
            purchaseHelper.destroy();
        }
	}

	@Override
	protected void onPause() {
        super.onPause();
        if (null != ironSourceHelper) {
            ironSourceHelper.pauseAds(this);
        }
	}

	/**
	 * Reloads both licence flags from the default shared preferences on every resume, so a
	 * purchase recorded while away takes effect in the click handling.
	 */
	@Override
	protected void onResume() {		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AboutActivity.this);
		isLicensed = preferences.getBoolean("islicensed", false);
		hasMusicLicense = preferences.getBoolean("validMusicLicense", false);

        if (null != ironSourceHelper) {
            ironSourceHelper.resumeAds(this);
        }
		super.onResume();
	}

}
