/*
 * Two static helpers: one reduces a number to its stored form, the other checks that form looks
 * callable.
 */
package app.ads;

/** Phone numbers in the form they are stored and compared in: digits, with a leading '+' kept. */
public final class Normalizing {

    /** Drops spaces, dashes, brackets and every other non-digit but a leading '+'. Null stays null. */
    public static String normalizeToStored(String number) {
        if (number == null) {
            return null;
        }
        String digits = number.replaceAll("[^0-9]", "");
        // Only a '+' that is the first non-space character survives, so " +45 12-34" gives
        // "+451234" and "00 45" gives "0045".
        return number.trim().startsWith("+") ? "+" + digits : digits;
    }

    /** A callable number: at least three digits, e.g. not the "-1" / "-2" of a hidden caller. */
    public static boolean isValid(String number) {
        // Expects a normalized number: "+123" passes, while "12" and "+1 234" fail.
        return number != null && number.matches("\\+?[0-9]{3,}");
    }
}
