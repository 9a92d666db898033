/*
 * A plain mutable holder filled by AdZoneList.fromJson. profileNames starts empty, never null.
 */
package app.ads;

import java.util.ArrayList;

/**
 * One zone of the server's "banner-priority" section: the names of its profiles, in the order
 * they are tried.
 */
public class AdZoneEntry {

    public String zoneId;

    public ArrayList<String> profileNames = new ArrayList<>();
}
