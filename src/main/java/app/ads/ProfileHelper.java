/*
 * Reads the user's profile entries, named in the client configuration's comma-separated profile
 * order, from the search cache and derives simple attributes from them. isParent and
 * getMaritalStatus walk the entries in that order and stop at the first one that decides.
 * mergeProfiles folds all entries into one stored under allInOne, with earlier entries taking
 * precedence. The remaining methods parse a birthday, turn it into an age and copy the cached
 * device location.
 */
package app.ads;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class ProfileHelper {

    /**
     * Never returns null: an empty ProfileData is returned when the cache is absent or holds no
     * entry under this name, so callers can read fields without null checks.
     */
    private static ProfileData getProfile(Context context, String profileName) {
        ProfileData profileData = null;

        if (ServiceRegistry.getInstance(context).getSearchCache() != null) {
            profileData = ServiceRegistry.getInstance(context).getSearchCache()
                    .getProfileData(profileName);

            if (profileData == null) {
                profileData = new ProfileData();
            }
        } else {
            profileData = new ProfileData();
        }
        return profileData;
    }

    /**
     * Starts a throttled refresh whose fix arrives later through a listener, so the value copied
     * here is whatever was cached before; returns null when nothing is cached. The copy carries
     * only latitude and longitude, an empty provider name and a fixed accuracy of 100 metres.
     */
    public static Location getLastLocation(Context context) {
        Location location = null;
        LocationHelper.refreshLocation(context.getApplicationContext());
        if (LocationHelper.getLastLocation() != null) {
            location = new Location("");
            location.setLatitude(LocationHelper.getLastLocation().getLatitude());
            location.setLongitude(LocationHelper.getLastLocation().getLongitude());
            location.setAccuracy(100);
        }
        return location;
    }

    /**
     * For the entry named p3 a parent age above 70 decides; for any other entry, or a p3 entry
     * without a parent age, a relationship of exactly parent decides. Example: order p1,p3 with no
     * relationship on p1 and parent age 72 on p3 returns true. An unparsable age is printed and
     * the walk goes on to the next entry.
     */
    public static boolean isParent(Context context) {
        boolean isParent = false;
        ProfileData profile;

        String elementsOrder = ServiceRegistry.getInstance(context)
                .getClientConfig().getProfileOrder();

        if (!TextUtils.isEmpty(elementsOrder)) {
            for (int i = 0; i < elementsOrder.split(",").length; i++) {
                String item = elementsOrder.split(",")[i];
                profile = getProfile(context, item);
                if (item.equals("p3") && !TextUtils.isEmpty(profile.parentAge)) {
                    try {
                        int parentAge = Integer.parseInt(profile.parentAge);
                        if (parentAge > 70) {
                            isParent = true;
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (!TextUtils.isEmpty(profile.relationship) && profile.relationship
                        .equals("parent")) {
                    isParent = true;
                    break;
                }
            }
        }
        return isParent;
    }

    /**
     * A p3 age above 70 gives married and one below 30 gives single; an age from 30 to 70 decides
     * nothing and the walk continues. Other entries, or p3 without an age, decide only with a
     * stored value of exactly married or single. Returns null when no entry decides or the order
     * is empty.
     */
    public static String getMaritalStatus(Context context) {
        ProfileData profile;
        String maritalStatus = null;
        String elementsOrder = ServiceRegistry.getInstance(context)
                .getClientConfig().getProfileOrder();
        if (!TextUtils.isEmpty(elementsOrder)) {
            for (int i = 0; i < elementsOrder.split(",").length; i++) {
                String item = elementsOrder.split(",")[i];
                profile = getProfile(context, item);
                if (item.equals("p3") && !TextUtils.isEmpty(profile.age)) {
                    try {
                        int age = Integer.parseInt(profile.age);
                        if (age > 70) {
                            maritalStatus = "married";
                            break;
                        }
                        if (age < 30) {
                            maritalStatus = "single";
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (!TextUtils.isEmpty(profile.maritalStatus)) {
                    if (profile.maritalStatus.equals("married")) {
                        maritalStatus = "married";
                        break;
                    } else if (profile.maritalStatus.equals("single")) {
                        maritalStatus = "single";
                        break;
                    }
                }
            }
        }
        return maritalStatus;
    }

    /**
     * Takes the year difference, minus one when this year's birthday is still ahead, by month or
     * by day within the same month. Example: born in August, today in March, a year difference of
     * 34 gives 33. Returns -1 for null.
     */
    public static int getAge(Calendar date) {
        int age = -1;
        if (date != null) {
            Calendar today = Calendar.getInstance();

            age = today.get(Calendar.YEAR) - date.get(Calendar.YEAR);
            if (date.get(Calendar.MONTH) > today.get(Calendar.MONTH) || date.get(Calendar.MONTH)
                    == today.get(Calendar.MONTH) && date.get(Calendar.DAY_OF_MONTH) > today
                    .get(Calendar.DAY_OF_MONTH)) {
                age--;
            }
        }
        return age;
    }

    /**
     * Expects year-month-day separated by dashes; returns null for null input or for text the
     * format cannot parse, after printing the ParseException.
     */
    public static Calendar parseBirthday(String birthday) {
        Calendar rightNow = null;
        if (birthday != null) {
            Date date = null;
            try {
                SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                date = myFormat.parse(birthday);
                rightNow = Calendar.getInstance();
                rightNow.setTime(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return rightNow;
    }

    /**
     * The first listed entry is the base, and each later entry only fills fields that are still
     * empty, so the earliest non-empty value wins. Example: with names empty, A and B in the first
     * three entries, the merged name is A. An empty order stores null under allInOne.
     */
    public static void mergeProfiles(final Context context) {
        String profileIds = ServiceRegistry
                .getInstance(context)
                .getClientConfig()
                .getProfileOrder();

        if (!TextUtils.isEmpty(profileIds)) {
            ProfileData allInOne = getProfile(context, profileIds.split(",")[0]);
            for (int i = 1; i < profileIds.split(",").length; i++) {
                ProfileData profileData = getProfile(context, profileIds.split(",")[i]);

                if (TextUtils.isEmpty(allInOne.name)) {
                    allInOne.name = profileData.name;
                }
                if (TextUtils.isEmpty(allInOne.email)) {
                    allInOne.email = profileData.email;
                }
                if (TextUtils.isEmpty(allInOne.phone)) {
                    allInOne.phone = profileData.phone;
                }
                if (TextUtils.isEmpty(allInOne.street)) {
                    allInOne.street = profileData.street;
                }
                if (TextUtils.isEmpty(allInOne.zipCode)) {
                    allInOne.zipCode = profileData.zipCode;
                }
                if (TextUtils.isEmpty(allInOne.maritalStatus)) {
                    allInOne.maritalStatus = profileData.maritalStatus;
                }
                if (TextUtils.isEmpty(allInOne.age)) {
                    allInOne.age = profileData.age;
                }
                if (TextUtils.isEmpty(allInOne.relationship)) {
                    allInOne.relationship = profileData.relationship;
                }
                if (TextUtils.isEmpty(allInOne.parentAge)) {
                    allInOne.parentAge = profileData.parentAge;
                }
                if (TextUtils.isEmpty(allInOne.gender)) {
                    allInOne.gender = profileData.gender;
                }
                if (TextUtils.isEmpty(allInOne.city)) {
                    allInOne.city = profileData.city;
                }
                if (TextUtils.isEmpty(allInOne.county)) {
                    allInOne.county = profileData.county;
                }
                if (TextUtils.isEmpty(allInOne.state)) {
                    allInOne.state = profileData.state;
                }
                if (TextUtils.isEmpty(allInOne.country)) {
                    allInOne.country = profileData.country;
                }
                if (TextUtils.isEmpty(allInOne.income)) {
                    allInOne.income = profileData.income;
                }
                if (TextUtils.isEmpty(allInOne.education)) {
                    allInOne.education = profileData.education;
                }
                if (TextUtils.isEmpty(allInOne.occupation)) {
                    allInOne.occupation = profileData.occupation;
                }
                if (TextUtils.isEmpty(allInOne.employer)) {
                    allInOne.employer = profileData.employer;
                }
                if (TextUtils.isEmpty(allInOne.website)) {
                    allInOne.website = profileData.website;
                }
            }
            // The merged result replaces whatever was stored under allInOne.
            ServiceRegistry.getInstance(context).getSearchCache()
                    .setProfileData(allInOne, "allInOne");
        } else {
            ServiceRegistry.getInstance(context).getSearchCache().setProfileData(null, "allInOne");
        }
    }
}
