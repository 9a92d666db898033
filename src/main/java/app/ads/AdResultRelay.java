/*
 * Passes on each AdResult it observes, null included, to its own observers unchanged; setChanged
 * must come first or Observable would send nothing.
 */
package app.ads;

import java.util.Observable;
import java.util.Observer;

public class AdResultRelay extends Observable implements Observer {

	private static final String relayTag = AdResultRelay.class.getSimpleName();

	@Override
	public synchronized void update(Observable observable, Object adResultSet) {
		AdResult adResult = (AdResult) adResultSet;
		if (adResult != null) {
			new StringBuilder("Zone loaded").append(adResult.toString());
		} else {
			new StringBuilder("adResultSet=").append(adResultSet);
		}
		setChanged();
		notifyObservers(adResult);
	}
}
