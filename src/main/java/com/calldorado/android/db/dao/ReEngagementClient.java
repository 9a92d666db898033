/*
 * Holds the values a host app supplies for one re-engagement entry: a link, a message, image
 * bytes, an image id and the window of dates. All fields are final and set once through the
 * constructor. The getters hand back the stored references themselves.
 */
package com.calldorado.android.db.dao;

import java.util.Date;

/** The host app's override of a re-engagement entry; open dates are Long.MIN_VALUE / Long.MAX_VALUE. */
public final class ReEngagementClient {

    private final String id;
    private final String deepLink;
    private final String message;
    /**
     * getImage returns this same array, so a change made through it is seen by every holder of
     * this object.
     */
    private final byte[] image;
    private final int imageId;
    private final Date startDate;
    private final Date endDate;

    public ReEngagementClient(String id, String deepLink, String message, byte[] image, int imageId,
                              Date startDate, Date endDate) {
        this.id = id;
        this.deepLink = deepLink;
        this.message = message;
        this.image = image;
        this.imageId = imageId;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public final String getId() {
        return id;
    }

    public final String getDeepLink() {
        return deepLink;
    }

    public final String getMessage() {
        return message;
    }

    public final byte[] getImage() {
        return image;
    }

    public final int getImageId() {
        return imageId;
    }

    public final Date getStartDate() {
        return startDate;
    }

    public final Date getEndDate() {
        return endDate;
    }
}
