/*
 * A plain public holder filled by PackageInfoParser.fromJson; clid may be null.
 */
package app.ads;

/**
 * One app on the device that carries the SDK, by its clid, with the time it was last heard from.
 */
public final class PackageEntry {

    public String clid;
    /** Milliseconds since the epoch. */
    public long timestamp;
}
