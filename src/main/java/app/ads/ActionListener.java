/*
 * One no-argument callback, small enough to pass as a lambda.
 */
package app.ads;

/** The action of a banner's button (BannerHelper.showActionBanner). */
public interface ActionListener {
    void onAction();
}
