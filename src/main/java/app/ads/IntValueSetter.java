/*
 * Base for a key typed as Integer whose subclasses write int values through setValue, while put is
 * ignored.
 */
package app.ads;

public abstract class IntValueSetter<T> extends PrefKey {

    public IntValueSetter(String str) {
        super(Integer.class, str);
    }

    public abstract void setValue(T t, int value);

    @Override
    public final void put(Object obj, Object obj2) {
    }
}
