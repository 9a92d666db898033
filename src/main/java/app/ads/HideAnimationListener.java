/*
 * When the hide animation ends, this posts a PostHideRunnable to the manager's main-looper
 * handler, which then sends hide message 1.
 */
package app.ads;

final class HideAnimationListener implements LayoutHelper.AnimationEndCallback {
    final WicManager wicManager;

    HideAnimationListener(WicManager wicManager) {
        this.wicManager = wicManager;
    }

    @Override
    public final void onAnimationEnd() {
        wicManager.handler.post(new PostHideRunnable(this));
    }
}
