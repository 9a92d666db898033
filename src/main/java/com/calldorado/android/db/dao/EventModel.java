/*
 * Describes one recorded event as a value object. Every field is final except rating and review:
 * only the ten-argument constructor sets those two, and otherwise they stay 0 and null. The date
 * is carried as already formatted text, so whoever builds an event formats it with DATE_FORMAT
 * first. That keeps this class free of time-zone handling.
 */
package com.calldorado.android.db.dao;

import java.text.SimpleDateFormat;
import java.util.Locale;

/** One event kept for the server: which screen, what happened, when and for which number. */
public final class EventModel {

    /** Format of the date field; callers set its time zone (UTC) before formatting. */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * The constant names are all that is stored; getScreen hands back the same constant the
     * constructor received.
     */
    public enum Screen { SEARCH, COMPLETED, MISSED, REDIAL, AUTOSUGGEST, UNKNOWN }

    public enum Action { PHONECALL, SPAM, REVIEW }

    private final Screen screen;
    private final boolean type;
    private final boolean incoming;
    private final boolean phonebook;
    private final Action action;
    /**
     * Stored exactly as given, in DATE_FORMAT's pattern when the producer used it, so the model
     * never parses or checks it.
     */
    private final String date;
    private final String datasourceId;
    private final String phone;
    /**
     * Not final because the eight-argument constructor leaves them at their defaults and the
     * ten-argument one fills them only after delegating.
     */
    private int rating;
    private String review;

    public EventModel(Screen screen, boolean type, boolean incoming, boolean phonebook, Action action,
                      String date, String datasourceId, String phone) {
        this.screen = screen;
        this.type = type;
        this.incoming = incoming;
        this.phonebook = phonebook;
        this.action = action;
        this.date = date;
        this.datasourceId = datasourceId;
        this.phone = phone;
    }

    public EventModel(Screen screen, boolean type, boolean incoming, boolean phonebook, Action action,
                      String date, String datasourceId, String phone, int rating, String review) {
        // Delegating first sets the eight shared fields exactly as the short form does, so the two
        // forms differ only in rating and review.
        this(screen, type, incoming, phonebook, action, date, datasourceId, phone);
        this.rating = rating;
        this.review = review;
    }

    public final Screen getScreen() {
        return screen;
    }

    public final boolean isType() {
        return type;
    }

    public final boolean isIncoming() {
        return incoming;
    }

    public final boolean isPhonebook() {
        return phonebook;
    }

    public final Action getAction() {
        return action;
    }

    public final String getDate() {
        return date;
    }

    public final String getDatasourceId() {
        return datasourceId;
    }

    public final String getPhone() {
        return phone;
    }

    public final int getRating() {
        return rating;
    }

    public final String getReview() {
        return review;
    }
}
