/*
 * Requests a publisher interstitial for the chain's current profile and shows it as soon as it
 * loads. loadAd creates the ad and its listener, then fills the request with location, gender,
 * birthday, the isParent flag and keywords from cached profile data, plus URL-encoded extras taken
 * from the chain's load trigger. A load shows the ad and reports success through callback; a
 * failure makes the chain move on to its next profile.
 */
package app.ads;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Loads a DFP interstitial.
 */
public final class DfpInterstitialAdLoader extends InterstitialAdLoader {

	String networkName = "DFP Interstitial";

	private PublisherInterstitialAd interstitialAd;

	public DfpInterstitialAdLoader(AdLoadingChain adChain) {
		chain = adChain;
	}

	@Override
	public final void loadAd(Context context) {
		this.context = context;

		interstitialAd = new PublisherInterstitialAd(context);

		// The unit ID comes from the chain's current profile, so loadAd must run while the chain's
		// index still points at this loader's profile.
		interstitialAd.setAdUnitId(chain.getCurrentProfile().getAdUnitId());
		interstitialAd.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {
				// The ad is shown before success is reported; showAd does nothing unless the ad
				// reports it is loaded.
				showAd();
				callback.onAdLoaded();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				String errorMessage = null;
				StringBuilder errorBuilder = new StringBuilder();
				errorBuilder.append("An error occoured ").append(errorCode)
						.append(" = ");
				switch (errorCode) {
				case 3:
					errorMessage = "No fill";
					break;
				case 2:
					errorMessage = "Network Error";
					break;
				case 1:
					errorMessage = "Invalid request";
					break;
				case 0:
					errorMessage = "Internal error";
					break;
				default:
					errorMessage = "Unknown error";
				}
				errorBuilder.append(errorMessage);
				// A failure creates no AdResult here; advance moves the chain's index on and
				// starts the next profile directly.
				chain.advance();
			}
		});

		AdMobExtras extras = new AdMobExtras(buildRequestBundle());
		PublisherAdRequest.Builder requestBuilder = new PublisherAdRequest.Builder();

		Location location = ProfileHelper.getLastLocation(context);
		if (location != null) {
			requestBuilder.setLocation(location);
		}

		ProfileData genderTargeting = ServiceRegistry.getInstance(context).getSearchCache()
				.getProfileData("allInOne");
		String gender = null;
		if (genderTargeting != null) {
			gender = genderTargeting.gender;
		}
		if (!TextUtils.isEmpty(gender)) {
			// The match is case-sensitive: "male" gives 1, "female" gives 2, and any other
			// non-empty value gives 0.
			requestBuilder
					.setGender(gender.equals("male") ? 1 : (gender.equals("female") ? 2
							: 0));
		}

		ProfileData birthdayTargeting = ServiceRegistry.getInstance(context).getSearchCache()
				.getProfileData("allInOne");
		Calendar calendar = null;
		if (birthdayTargeting != null) {
			calendar = ProfileHelper.parseBirthday(birthdayTargeting.birthday);
		}
		// A null calendar, from missing profile data or from parseBirthday, leaves the birthday
		// unset.
		if (calendar != null) {
			requestBuilder.setBirthday(calendar.getTime());
		}

		boolean isParent = ProfileHelper.isParent(context);
		requestBuilder.a(isParent);

		ProfileData keywordTargeting = ServiceRegistry.getInstance(context).getSearchCache()
				.getProfileData("allInOne");
		String keywords = null;
		if (keywordTargeting != null) {
			keywords = keywordTargeting.keywords;
		}
		if (!TextUtils.isEmpty(keywords)) {
			// Pieces are not trimmed, so "a, b" adds "a" and " b".
			for (String keyword : keywords.split(",")) {
				requestBuilder.addKeyword(keyword);
			}
		}
		requestBuilder.addNetworkExtras(extras);
		PublisherAdRequest request = requestBuilder.build();
		interstitialAd.loadAd(request);
	}

	public final boolean showAd() {
		// Shows only when isLoaded() is true. The return value tells whether show() was called.
		if (interstitialAd.isLoaded()) {
			interstitialAd.show();
			return true;
		}
		return false;
	}

	/**
	 * 
	 * @return URL-encoded key/value pairs to be sent as extras with the request.
	 */
	private Bundle buildRequestBundle() {
		Context context = chain.getContext().getApplicationContext();
		// This sets the inherited adUnitId from the client config; the request itself uses the
		// profile's unit ID set in loadAd.
		adUnitId = ServiceRegistry.getInstance(context).getClientConfig().getAdUnitId();
		Bundle bundle = new Bundle();
		Hashtable<String, String> params = buildRequestParams();
		Set<String> keyHashtable = params.keySet();
		for (String key : keyHashtable) {
			try {
				// Each value is URL-encoded as UTF-8, so "a b" is stored as "a+b"; keys are stored
				// unchanged.
				String val = URLEncoder.encode(params.get(key), "UTF-8");
				bundle.putString(key, val);
				new StringBuilder().append(key).append("=").append(val);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return bundle;
	}
	
	private Hashtable<String, String> buildRequestParams() {
		Hashtable<String, String> hashtable = new Hashtable();
		List<String> keyvalues = chain.getLoadTrigger().getKeyValues();
		if (keyvalues != null) {
			// the list holds keys and values alternately
			Iterator<String> keyvaluesIter = keyvalues.iterator();
			while (keyvaluesIter.hasNext()) {
				try {
					// The list is read two items at a time, so ["k1","v1","k2","v2"] gives {k1=v1,
					// k2=v2}. A repeated key keeps its later value. With an odd count the second
					// next() throws, and the exception is caught, so the last lone key is dropped.
					// A null key or value makes Hashtable.put throw, and that pair is skipped.
					hashtable.put(keyvaluesIter.next(), keyvaluesIter.next());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return hashtable;
	}

}
