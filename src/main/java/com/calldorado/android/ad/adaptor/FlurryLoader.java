/*
 * Connects one Flurry native ad space to the app's ad loading flow. The constructor reads the API
 * key and ad unit from the profile and starts the Flurry agent. show() creates the native ad with
 * location, gender and age targeting, and loadAd() starts the fetch. Flurry then answers through
 * the listener methods, and onFetched() and onError() turn that answer into a view or a failure.
 * adNative and adContainer are read and written only while holding lock.
 */
package com.calldorado.android.ad.adaptor;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ads.AdProfile;
import app.ads.ProfileData;
import app.ads.ProfileHelper;
import app.ads.ServiceRegistry;
import app.ads.StatsConstants;
import app.ads.ViewAdLoader;

import com.calldorado.analytics.CalldoradoStatsReceiver;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdNative;
import com.flurry.android.ads.FlurryAdNativeListener;
import com.flurry.android.ads.FlurryAdTargeting;
import com.flurry.android.ads.FlurryGender;

import java.util.Calendar;

/**
 * Adapter for Flurry native ads. show() builds the request and loadAd() fetches it, so show() must
 * run first. The fetched ad becomes the view of getAdView(); every result, from loadAd() or from
 * Flurry, reaches the inherited callback.
 */
public class FlurryLoader extends ViewAdLoader implements FlurryAdNativeListener {

  private final String tag = FlurryLoader.class.getSimpleName();

  /**
   * Serializes show(), loadAd(), getAdView() and the container build in onFetched(), which all
   * touch the two ad fields below.
   */
  private final Object lock = new Object();
  /**
   * Stays null until show() passes its checks; loadAd() reports "loader is null" while it is null.
   */
  private FlurryAdNative adNative = null;
  private final Context context;

  /**
   * Null until the first onFetched(), so getAdView() returns null before a fetch succeeds.
   */
  private RelativeLayout adContainer;
  private final String apiKey;

  public FlurryLoader(Context context, final AdProfile adProfile) {

    this.context = context;

    this.apiKey = adProfile.getApiKey();
    // zoneName and zoneId are inherited fields: the ad unit id becomes the Flurry ad space, and
    // zoneId is fixed to "flurry".
    this.zoneName = adProfile.getAdUnitId();
    this.zoneId = "flurry";

    new StringBuilder("API key: ").append(apiKey);
    new StringBuilder("AdUnitId: ").append(zoneName);

    // The agent is started only with a key; with a null key show() does nothing and loadAd() fails
    // with "API key is null".
    if (apiKey != null)
      new FlurryAgent.Builder()
          .withLogEnabled(true)
          .withListener(
              new FlurryAgentListener() {
                @Override
                public final void onSessionStarted() {}
              })
          .build(context, apiKey);
  }

  @Override
  public final void show() {
    synchronized (lock) {

      // Both an ad unit and a key are required; otherwise adNative keeps what an earlier call
      // left, which is null on first use.
      if (!TextUtils.isEmpty(zoneName) && apiKey != null) {
        adNative = new FlurryAdNative(context, zoneName);

        FlurryAdTargeting adTargeting = new FlurryAdTargeting();
        Location location = ProfileHelper.getLastLocation(context);
        if (location != null) {
          adTargeting.setLocation((float) location.getLatitude(), (float) location.getLongitude());
        }

        String gender;
        ProfileData userTargeting = ServiceRegistry.getInstance(context).getSearchCache().getProfileData("allInOne");
        if (userTargeting != null) {
          gender = userTargeting.gender;
        } else {
          gender = null;
        }
        // Only a non-empty gender sets targeting, and the match is case-sensitive: "Male" maps to
        // UNKNOWN, not MALE.
        if (!TextUtils.isEmpty(gender)) {
          FlurryGender flurryGender = FlurryGender.UNKNOWN;
          if (gender.equals("male")) {
            flurryGender = FlurryGender.MALE;
          } else if (gender.equals("female")) {
            flurryGender = FlurryGender.FEMALE;
          }
          adTargeting.setGender(flurryGender);
        }
        Calendar cal;
        ProfileData allInOneTargeting = ServiceRegistry.getInstance(context).getSearchCache().getProfileData("allInOne");
        if (allInOneTargeting != null) {
          cal = ProfileHelper.parseBirthday(allInOneTargeting.birthday);
        } else {
          cal = null;
        }
        int age = ProfileHelper.getAge(cal);
        // -1 means the age is not known
        if (age != -1) {
          adTargeting.setAge(age);
        }

        adNative.setTargeting(adTargeting);
        // Registering this object routes Flurry's results to onFetched() and onError() below.
        adNative.setListener(this);

        FlurryAgent.onStartSession(context);
      }
    }
  }

  @Override
  public final void loadAd(Context context) {
    synchronized (lock) {

      // Three outcomes, in this order: missing key, a prepared ad to fetch, or no ad because
      // show() was skipped or refused.
      if (apiKey == null) {
        callback.onAdFailed("API key is null");
      } else if (adNative != null) {
        adNative.fetchAd();
      } else {
        CalldoradoStatsReceiver.trackAdEvent(context, StatsConstants.LOADER_NULL, "flurry");
        callback.onAdFailed("loader is null");
      }
    }
  }

  @Override
  public final ViewGroup getAdView() {
    synchronized (lock) {
      return adContainer;
    }
  }

  @Override
  public void onFetched(FlurryAdNative flurryAdNative) {
    synchronized (lock) {
      // Each fetch builds a new container that replaces the previous one, holding only the ad's
      // headline asset.
      adContainer = new RelativeLayout(context);
      TextView headline = new TextView(context);
      flurryAdNative.getAsset("headline").loadAssetIntoView(headline);
      adContainer.addView(headline);
    }
    // The callback runs after the lock is released, so a caller may call getAdView() from it.
    callback.onAdLoaded();
  }

  @Override
  public void onImpressionLogged(FlurryAdNative flurryAdNative) {}

  @Override
  public void onRendered(FlurryAdNative flurryAdNative) {}

  @Override
  public void onShowFullscreen(FlurryAdNative flurryAdNative) {}

  @Override
  public void onCloseFullscreen(FlurryAdNative flurryAdNative) {}

  @Override
  public void onClicked(FlurryAdNative flurryAdNative) {}

  @Override
  public void onAppExit(FlurryAdNative flurryAdNative) {}

  @Override
  public void onError(
      FlurryAdNative flurryAdNative, FlurryAdErrorType flurryAdErrorType, int errorCode) {
    // The message is the error type's string form, a space, then the numeric code.
    callback.onAdFailed(flurryAdErrorType + " " + errorCode);
  }
}
