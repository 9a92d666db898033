/*
 * Carries one re-engagement entry unchanged: the constructor sets every field once and the getters
 * only read them. The image array and both Date objects are the very objects passed in, so
 * changing them from outside also changes this entry. hasImage tests only for null, so an empty
 * array counts as an image. imageId is a separate number kept alongside the bytes.
 */
package com.calldorado.data;

import java.util.Date;

/** A re-engagement entry sent by the server (re_engagement table). */
public final class ReEngagement {

    /**
     * The two kinds an entry can be; the type is stored as given and may be null.
     */
    public enum Type { STATIC_TEXT, STATIC_BANNER }

    private final String id;
    private final String name;
    private final Type type;
    private final byte[] image;
    private final String deepLink;
    private final String message;
    private final Date startDate;
    private final Date endDate;
    private final String listId;
    private final int imageId;

    public ReEngagement(String id, String name, Type type, byte[] image, String deepLink, String message,
                        Date startDate, Date endDate, String listId, int imageId) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.image = image;
        this.deepLink = deepLink;
        this.message = message;
        this.startDate = startDate;
        this.endDate = endDate;
        this.listId = listId;
        this.imageId = imageId;
    }

    public final String getId() {
        return id;
    }

    public final String getName() {
        return name;
    }

    public final Type getType() {
        return type;
    }

    public final boolean hasImage() {
        return image != null;
    }

    public final byte[] getImage() {
        return image;
    }

    public final String getDeepLink() {
        return deepLink;
    }

    public final String getMessage() {
        return message;
    }

    public final Date getStartDate() {
        return startDate;
    }

    public final Date getEndDate() {
        return endDate;
    }

    public final String getListId() {
        return listId;
    }

    public final int getImageId() {
        return imageId;
    }
}
