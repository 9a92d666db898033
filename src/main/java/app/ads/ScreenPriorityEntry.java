/*
 * An immutable pair of a package name and its integer priority, filled by ScreenPriorityParser
 * from the server's list.
 */
package app.ads;

/**
 * The screen priority of one package: among apps carrying the SDK, the one with the highest
 * priority shows the call screens.
 */
public final class ScreenPriorityEntry {

    private final String packageName;
    private final int priority;

    public ScreenPriorityEntry(String packageName, int priority) {
        this.packageName = packageName;
        this.priority = priority;
    }

    public final String getPackageName() {
        return packageName;
    }

    public final int getPriority() {
        return priority;
    }
}
