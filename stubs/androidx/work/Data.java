// Stand-in for androidx.work.Data (AndroidX WorkManager library): the key-value input of a worker.
package androidx.work;

import java.util.HashMap;
import java.util.Map;

public final class Data {

    static final Data EMPTY = new Data(new HashMap<>());

    private final Map<String, Object> values;

    Data(Map<String, Object> values) {
        this.values = new HashMap<>(values);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = values.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    /** null when the key holds no int array. */
    public int[] getIntArray(String key) {
        Object value = values.get(key);
        return value instanceof int[] ? ((int[]) value).clone() : null;
    }

    /**
     * Unlike WorkManager's Data.Builder, this one has only putBoolean, so getIntArray on Data
     * built here always gives null.
     */
    public static final class Builder {
        private final Map<String, Object> values = new HashMap<>();

        public Builder() {
        }

        public Builder putBoolean(String key, boolean value) {
            values.put(key, value);
            return this;
        }

        public Data build() {
            return new Data(values);
        }
    }
}
