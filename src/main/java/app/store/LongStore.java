/*
 * Contract for keeping long values by string key, with defaults and clearing.
 */
package app.store;

public interface LongStore {
    void put(String key, long value);

    long get(String key, long defVal);

    void clear();
}
