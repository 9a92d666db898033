package app.ads;

import com.calldorado.android.ad.AdLoadingService;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Keeps a balanced list of AdResults while managing certain properties.
 */
public class AdQueue extends ArrayList<AdResult> {

	private static final String adQueueTag = AdQueue.class.getSimpleName();
	/**
	 * Indexes.
	 */
	private final int firstIndex = 0, noIndex = -1;
	/**
	 * The capacity is checked only in addAd. Lowering it does not trim ads already queued.
	 */
	private int capacity = 2;// prevents unlimited growing of the queue

	/**
	 * Adds ad result to the pool of ads, and ensures the pool doesn't break
	 * its capacity.
	 *
	 * @param adResult
	 *            AdResult with state and timestamp of the state refresh. If
	 *            first ad in the queue, then nothing to compare to and the ad
	 *            is added without other logic about replacing or inserting. Can
	 *            be null and wont be added.
	 */
	public final void addAd(final AdLoadingService adLoadingService,
			final AdResult adResult) {
		if (adResult != null) {
			// The first ad goes in without an expiry or capacity check.
			if (super.isEmpty()) {
				super.add(adResult);
			} else {
				// remove eventually expired adds
				AdQueue toBeRemoved = new AdQueue();
				// Expired ads are collected first and removed after the loop, because removing
				// while iterating would throw ConcurrentModificationException.
				for (AdResult listItem : this) {
					if (listItem.isExpired(adLoadingService)) {
						toBeRemoved.add(listItem);
					}
				}
				new StringBuilder("removed expired ads=").append(toBeRemoved.size());
				super.removeAll(toBeRemoved);

				if (super.size() < this.capacity) {// have space free for new ad
					super.add(adResult);
				} else if (!replaceFailedAd(adResult)) {
					// remove add with lower priority, if new has higher or
					// equal priority
					int adResultIndexToBeRemoved = noIndex;
					for (int i = 0; i < super.size(); i++) {
						if (adResult.getPriority() <= super.get(i).getPriority()) {
							adResultIndexToBeRemoved = i;
						}
					}
					if (adResultIndexToBeRemoved != noIndex) {
						super.remove(adResultIndexToBeRemoved);
						super.add(adResult);
					}
				}
				// pollAd takes index 0, so it relies on AdResult's natural ordering.
				Collections.sort(this);// reorder
			}
		}
	}

	/**
	 * Polls one ad from the queue.
	 *
	 * @return Returns the first ad of the sorted queue, null if empty.
	 */
	public final AdResult pollAd() {
		if (super.isEmpty()) {
			return null;
		}
		AdResult adResult = super.get(firstIndex);
		super.remove(firstIndex);
		return adResult;
	}

	public final int getCapacity() {
		return capacity;
	}

	public final void setCapacity(final int capacity) {
		this.capacity = capacity;
	}

	/**
	 * True for zero or one ad, or when no ad is newer than the first. Equal timestamps count as
	 * latest.
	 */
	public final boolean isFirstLatest() {
		if (super.size() > 1) {
			long firstTimeStamp = super.get(0).getTimeStamp();
			for (AdResult listItem : this) {
				if (listItem.getTimeStamp() > firstTimeStamp) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Replaces first found failed ad, if any exist. 
	 * 
	 * @param adResult Must not be null.
	 * @return True if replaced, else false.
	 */
	private boolean replaceFailedAd(final AdResult adResult) {
		// Only the first unfilled ad is collected, so at most one ad is replaced.
		AdQueue failedAds = new AdQueue();
		for (AdResult listItem : this) {
			if (!listItem.isFill()) {
				failedAds.add(listItem);
				break;
			}
		}
		if (failedAds.isEmpty()) {
			return false;
		}
		else {
			super.removeAll(failedAds);
			super.add(adResult);
			return true;
		}
	}

	/**
	 * 
	 * @return True if at least one failed ad exists, else false.
	 */
	public final boolean hasFailedAd() {
		for (AdResult listItem : this) {
			if (!listItem.isFill()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 
	 * @return True if at least one filled ad exists, else false.
	 */
	public final boolean hasSuccessfulAd() {
		for (AdResult listItem : this) {
			if (listItem.isFill()) {
				return true;
			}
		}
		return false;
	}
}
