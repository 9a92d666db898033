package app.ads;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Storage for banner related items.
 */
public class BannerStorage {

	private static final String bannerStorageTag = BannerStorage.class
			.getSimpleName();

	private String prefsName = "calldorado.banners";// name of file

	private Context context = null;
	/**
	 * ID of the banner profile.
	 */
	private String profileId = null;
	// locks to protect zones/profiles
	private Object profileLock = new Object();
	private Object zonesLock = new Object();
	private Object profilesLock = new Object();
	// zones/profiles for shown banners
	private AdZoneList zones = null;
	private AdProfileList profiles = null;

	public BannerStorage(Context context) {
		this.context = context;
	}

	/**
	 * Sets the active banner profile ID and stores it in the preferences.
	 * 
	 * @param profileId
	 *            ID of profile to be used. Stored as empty string if null.
	 */
	public final void setProfileId(final String profileId) {
		// The field and the stored key change under the same lock, so a reader never sees one
		// without the other.
		synchronized (this.profileLock) {
			this.profileId = profileId;

			// add or update key/value pair in SharedPreferences
			SharedPreferences sp = this.context.getSharedPreferences(
					this.prefsName, Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			if (this.profileId != null) {
				ed.putString("bpid", this.profileId);
			} else {
				// A null ID is stored as an empty string, which getProfileId later reads back as
				// "0".
				ed.putString("bpid", "");
			}
			// commit() writes synchronously and blocks until the preferences file is written.
			ed.commit();
		}
	}

	/**
	 * 
	 * Returns the active banner profile ID.
	 * 
	 * @return profile ID, "0" if none is stored.
	 */
	public final String getProfileId() {
		synchronized (this.profileLock) {
			// Loads once. After setProfileId(null), the next call reads "" from preferences and
			// caches "0".
			if (this.profileId == null) {
				// load from preferences, if needed
				SharedPreferences sp = this.context.getSharedPreferences(
						this.prefsName, Context.MODE_PRIVATE);
				this.profileId = sp.getString("bpid", "");
				if (this.profileId.isEmpty()) {
					this.profileId = "0";
				}
			}
		}
		return this.profileId;
	}

	public final void setZones(final AdZoneList adZoneList) {
		synchronized (this.zonesLock) {
			this.zones = adZoneList;
			// add or update key/value pair in SharedPreferences
			SharedPreferences sp = this.context.getSharedPreferences(
					this.prefsName, Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			// A null list is stored as "", which getZones treats as nothing stored.
			if (this.zones != null) {
				ed.putString("bannerZones",
						String.valueOf(AdZoneList.toJson(adZoneList)));
			} else {
				ed.putString("bannerZones", "");
			}
			ed.commit();
		}
	}

	/**
	 * @return All zones, loaded from the preferences if needed. Null if not
	 *         set.
	 */
	private AdZoneList getZones() {
		synchronized (this.zonesLock) {
			// Loaded only while the field is null. Unparsable JSON is logged and leaves it null,
			// so the next call tries again.
			if (this.zones == null) {// load from preferences, if needed
				SharedPreferences sp = this.context.getSharedPreferences(
						this.prefsName, Context.MODE_PRIVATE);
				try {
					String jsonStr = sp.getString("bannerZones", "");
					if (jsonStr != null && !jsonStr.isEmpty()) {
						JSONObject jsonObject = new JSONObject(jsonStr);
						this.zones = AdZoneList.fromJson(jsonObject);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					this.zones = null;
				}
			}
		}
		new StringBuilder("adZoneList=").append(this.zones);
		return this.zones;
	}

	/**
	 * Stores the profiles that banners can be linked to.
	 * 
	 * @param profileList
	 *            List of all profilemodels, that banner-profiles can be linked.
	 */
	public final void setProfiles(final AdProfileList profileList) {
		synchronized (this.profilesLock) {
			this.profiles = profileList;// update the object on the shared
										// storage
			// add or update key/value pair in SharedPreferences
			SharedPreferences sp = this.context.getSharedPreferences(
					this.prefsName, Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			// A null list is stored as "", which getProfiles treats as nothing stored.
			if (this.profiles != null) {
				ed.putString("bannerProfiles",
						String.valueOf(AdProfileList.toJson(this.context, profileList)));
			} else {
				ed.putString("bannerProfiles", "");
			}
			ed.commit();
		}
	}

	/**
	 * @return List of linked profiles, loaded from the preferences if needed.
	 *         Null if not set yet.
	 */
	private AdProfileList getProfiles() {
		synchronized (this.profilesLock) {
			if (this.profiles == null) {// load from preferences, if needed
				SharedPreferences sp = this.context.getSharedPreferences(
						this.prefsName, Context.MODE_PRIVATE);
				try {
					String jsonStr = sp.getString("bannerProfiles", "");
					if (jsonStr != null && !jsonStr.isEmpty()) {
						JSONObject jsonObject = new JSONObject(jsonStr);
						this.profiles = AdProfileList.fromJson(jsonObject);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					this.profiles = null;
				}
			}
		}
		return this.profiles;
	}

	/**
	 * Try to get all profile names (put as values in zoneList) from a certain
	 * zone.
	 * 
	 * @return Profile names of the zone, null if not found.
	 */
	public final ArrayList<String> getZoneValues(final String zoneId) {
		AdZoneList adZoneList = getZones();
		if (adZoneList != null) {
			for (AdZoneEntry adZoneEntry : adZoneList) {
				// The zone ID is matched ignoring case and the first match wins. Null means no
				// zones are stored or none match.
				if (adZoneEntry.zoneId.equalsIgnoreCase(zoneId)) {
					return adZoneEntry.profileNames;
				}
			}
		}
		return null;
	}

	/**
	 * 
	 * @param profileNames
	 *            Name of profiles to look for, if not null.
	 * @return List of matching ad profiles, null if profileNames is null.
	 */
	public final AdProfileList getProfilesByNames(
			final ArrayList<String> profileNames) {
		// For each requested name, only the first stored profile with that name, ignoring case, is
		// added. Result order follows profileNames. With names ["a","b"] and stored [B, A, a], the
		// result is [A, B]. Unmatched names are skipped, and the list is empty if no profiles are
		// stored.
		if (profileNames != null) {
			AdProfileList adProfileList = new AdProfileList();
			AdProfileList availProfiles = getProfiles();
			if (availProfiles != null) {
				for (String profileName : profileNames) {
					for (AdProfile adProfile : availProfiles) {
						if (adProfile.getName().equalsIgnoreCase(profileName)) {
							adProfileList.add(adProfile);
							break;
						}
					}
				}
			}
			return adProfileList;
		}
		return null;
	}
}
