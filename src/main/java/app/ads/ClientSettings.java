/*
 * getNumbers returns the very list that was passed in, so changes made through either reference
 * show in both.
 */
package app.ads;

import java.util.List;

/** A list of phone numbers the server gave the client (contact-manual numbers, auto-block entries). */
public final class ClientSettings {
    private final List<String> numbers;

    public ClientSettings(List<String> numbers) {
        this.numbers = numbers;
    }

    public final List<String> getNumbers() {
        return numbers;
    }
}
