/*
 * One regular expression must match the whole string: "com.example" passes, while "example" (no
 * dot) and "com.1app" (a part starting with a digit) fail, and null gives false.
 */
package app.ads;

/**
 * Checks that a package name is a well-formed Android application id: two or more dot-separated
 * parts, each a letter followed by letters, digits or underscores.
 */
public final class PackageValidator {

    public static boolean isValid(String packageName) {
        return packageName != null && packageName.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");
    }
}
