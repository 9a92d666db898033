package app.ads;

import java.util.Observable;

/**
 * Custom observable class whose changed state can be set from outside.
 */
public final class ChangeNotifier extends Observable {

    /**
     * Marks this Observable object as having been changed.
     */
    public final void markChanged() {
        // Observable.notifyObservers does nothing unless setChanged was called first, which is
        // protected. This exposes it to outside callers.
        setChanged();
    }
}
