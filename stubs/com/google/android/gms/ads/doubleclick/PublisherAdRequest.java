/*
 * The builder fills one request object, which the getters read back.
 */
package com.google.android.gms.ads.doubleclick;

import android.location.Location;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.doubleclick.PublisherAdRequest: the
 * targeting of one request.
 */
public final class PublisherAdRequest {

    private Location location;
    private int gender;
    private Date birthday;
    private boolean parent;
    private final Set<String> keywords = new HashSet<>();
    private AdMobExtras extras;

    public Location getLocation() {
        return location;
    }

    public int getGender() {
        return gender;
    }

    public Date getBirthday() {
        return birthday;
    }

    public Set<String> getKeywords() {
        return keywords;
    }

    public static final class Builder {

        private final PublisherAdRequest request = new PublisherAdRequest();

        public Builder setLocation(final Location location) {
            request.location = location;
            return this;
        }

        /**
         * @param gender 0 unknown, 1 male, 2 female
         */
        public Builder setGender(final int gender) {
            request.gender = gender;
            return this;
        }

        public Builder setBirthday(final Date birthday) {
            request.birthday = birthday;
            return this;
        }

        /**
         * Marks the user as a parent.
         */
        public Builder a(final boolean parent) {
            request.parent = parent;
            return this;
        }

        /**
         * Adds a keyword.
         */
        public Builder addKeyword(final String keyword) {
            request.keywords.add(keyword);
            return this;
        }

        public Builder addNetworkExtras(final AdMobExtras extras) {
            request.extras = extras;
            return this;
        }

        /**
         * Hands out the builder's own request, so later builder calls still change it; the real
         * build() returns a separate request.
         */
        public PublisherAdRequest build() {
            return request;
        }
    }
}
