/*
 * Tries the profiles of an AdProfileList in order until one fills, then tells its own observers
 * the result. loadNext builds an AdLoadAttempt for the profile at index and observes it, and
 * update receives that attempt's AdResult. A failed result moves index forward and loads again, as
 * does advance, which interstitial loaders call directly. A fill, or any result from the last
 * profile, ends the chain with that result; a null, empty or used-up list ends it with null.
 */
package app.ads;

import android.content.Context;

import com.calldorado.android.ad.AdLoadingService;

import java.util.Observable;
import java.util.Observer;

/**
 * Manages forwarding to following ad loading profile, if previous one failed.
 */
public class AdChainLoader extends Observable implements Observer, AdLoadingChain {

	private static final String chainTag = AdChainLoader.class.getSimpleName();

	/**
	 * Index of {@link #profiles}. Counting of profile usage 0, 1, 2, ...
	 */
	private int index = 0;
	/**
	 * Once set for the last profile, any later result, filled or not, ends the chain instead of
	 * advancing.
	 */
	private boolean lastReached = false;

	private Context context;
	private AdProfileList profiles;
	private AdResult.LoadTrigger loadTrigger;

	public AdChainLoader(final AdLoadingService adLoadingService,
			final AdProfileList adProfileList, final AdResult.LoadTrigger loadTrigger) {
		context = adLoadingService;
		profiles = adProfileList;
		this.loadTrigger = loadTrigger;
	}

	public final void loadNext() {
		if (profiles == null || profiles.isEmpty() || index >= profiles.size()) {
			finish(null);
		} else {
			AdProfile profile = profiles.get(index);

			if (profile != null) {
				new StringBuilder("adProfileModel").append(profile.toString());
			} 
			// With three profiles, this is true only when index is 2.
			if (index == profiles.size() - 1) {
				lastReached = true;
			}

			AdLoadAttempt adLoadAttempt = new AdLoadAttempt(this, profile,
					index, loadTrigger);
			// The observer is added before startLoad so a result reported while loading starts is
			// still received.
			if (adLoadAttempt.hasLoader()) {// can start retrieving of ads
				adLoadAttempt.addObserver(this);
				adLoadAttempt.startLoad(); // initiate loading
			} else {// try next list
				tryNextProfile();
			}
		}

	}

	private void finish(final AdResult adResult) {
		new StringBuilder("loadFinished=").append(adResult);
		setChanged();
		notifyObservers(adResult);

	}

	@Override
	public synchronized void update(Observable observable, Object adResultSet) {
		new StringBuilder("update result: ").append(adResultSet.toString());
		AdResult adResult = (AdResult) adResultSet;
		// With two profiles where the first has no fill, index moves to 1, lastReached becomes
		// true, and that second result is passed on whatever it is.
		if (adResult.isFill() || lastReached) {// has not failed=success
			finish(adResult);
		} else {
			tryNextProfile();
		}
	}

	@Override
	public final AdProfile getCurrentProfile() {
		return profiles.get(index);
	}

	/**
	 * Called by an interstitial loader whose load failed.
	 */
	@Override
	public final void advance() {
		tryNextProfile();
	}

	@Override
	public final Context getContext() {
		return context;
	}

	@Override
	public final AdResult.LoadTrigger getLoadTrigger() {
		return loadTrigger;
	}

	/**
	 * Tries next profile.
	 */
	private void tryNextProfile() {
			// When index reaches the list size, loadNext finishes with null.
			index++;
			new StringBuilder("listcounter ").append(index);
			loadNext();
	}
}
