package app.ads;

import android.content.Context;

import java.util.Observable;

/**
 * For handling one trial to load an ad for a specific {@link AdProfile}.
 */
public class AdLoadAttempt extends Observable implements AdBase.AdLoadCallback {

	private static final String attemptTag = AdLoadAttempt.class.getSimpleName();

	// for later use after reciving success or failure from ad loader
	private final int priority;
	private Context context;
	private AdProfile profile;
	private ViewAdLoader loader;
	private AdResult.LoadTrigger loadTrigger;

	public AdLoadAttempt(final AdLoadingChain chain, final AdProfile usedProfile,
			final int triggerPriority, final AdResult.LoadTrigger loadTrigger) {
		this.context = chain.getContext();
		profile = usedProfile;
		priority = triggerPriority;
		this.loadTrigger = loadTrigger;
		// create loader based on current profile
		loader = AdLoaderFactory.createLoader(chain, profile);
		// The factory may return null for a profile. startLoad must then not be called, since
		// loader would be null.
		if (hasLoader()) {
			loader.callback = this;
			loader.show();
		} else {
			Logger.log(attemptTag,"adLoader==null - can't setup ad loading");
		}
	}

	/**
	 * Starts loading the ad.
	 */
	public final void startLoad() {
		loader.loadAd(context);
	}

	public final boolean hasLoader() {
		return loader != null;
	}

	/**
	 * Notify observers about success or failure.
	 * 
	 * @param isSuccess
	 * @param reason
	 */
	private void notifyResult(final boolean isSuccess, final String reason) {
		setChanged();
		// A success keeps the trigger priority. A failure always gets 50. The timestamp is taken
		// when the result is reported, not when loading started.
		AdResult adResult = new AdResult(loader, isSuccess, System.currentTimeMillis(),
				isSuccess ? priority : 50, profile, this.loadTrigger);
		if (!isSuccess) {// has failed
			// set reason, of one exist
			adResult.setNofillCause(reason);
		}
		notifyObservers(adResult);
	}
	
	/*
	 * Interface function - following methods are being called by ad loader.
	 */
	
	/**
	 * Being called on success by ad loader.
	 */
	@Override
	public final void onAdLoaded() {
		notifyResult(true, null);
	}

	@Override
	public final void onAdFailed(final String reason) {
		notifyResult(false, reason);
	}
}
