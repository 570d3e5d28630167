/*
 * Base key-value store: the getters return the supplied default, and the setters throw
 * UnsupportedOperationException. A subclass overrides only the operations it supports. Nothing
 * here is abstract, so an unmodified subclass reads every key as its default and rejects every
 * write.
 */
package app.ui.res;

import java.util.Set;

abstract public class DataStore {

    public boolean getBoolean(String key, boolean defValue) {
        return defValue;
    }

    public int getInt(String key, int defValue) {
        return defValue;
    }

    public String getString(String key, String defValue) {
        return defValue;
    }

    public Set<String> getStringSet(String key, Set<String> defValue) {
        return defValue;
    }

    public void putBoolean(String key, boolean value) {
        throw new UnsupportedOperationException("Not implemented on this data store");
    }

    public void putInt(String key, int value) {
        throw new UnsupportedOperationException("Not implemented on this data store");
    }

    public void putString(String key, String value) {
        throw new UnsupportedOperationException("Not implemented on this data store");
    }

    public void putStringSet(String key, Set<String> value) {
        throw new UnsupportedOperationException("Not implemented on this data store");
    }
}
