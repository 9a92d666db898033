/*
 * Base for typed, named settings; each subclass decides in put how a value reaches its target
 * object.
 */
package app.ads;

/**
 * A named value of a given type that can be put on a target object.
 */
public abstract class PrefKey {
    protected final Class<?> type;
    protected final String name;

    public PrefKey(Class<?> type, String name) {
        this.type = type;
        this.name = name;
    }

    public abstract void put(Object target, Object value);
}
