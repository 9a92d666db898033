package app.ads;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Ad loader for banners/native ads.
 */
public abstract class ViewAdLoader extends AdBase{

	public BannerStorage bannerStorage;

	public boolean isReady = false;

	public String zoneId, zoneName;

	/**
	 * 
	 * @return Container of all item to be contained in a banner. 
	 */
	public abstract ViewGroup getAdView();

	/**
	 * AdLoadAttempt calls show() right after setting the callback and before loadAd.
	 */
	public abstract void show();

	/**
	 * Results are reported through the inherited callback.
	 */
	public abstract void loadAd(Context context);
}
