/*
 * Run on the manager's handler, this sends empty message 1, which HideCallback handles by tearing
 * down the overlay views and window.
 */
package app.ads;

final class PostHideRunnable implements Runnable {
    final HideAnimationListener hideAnimationListener;

    PostHideRunnable(HideAnimationListener hideAnimationListener) {
        this.hideAnimationListener = hideAnimationListener;
    }

    @Override
    public final void run() {
        hideAnimationListener.wicManager.handler.sendEmptyMessage(1);
    }
}
