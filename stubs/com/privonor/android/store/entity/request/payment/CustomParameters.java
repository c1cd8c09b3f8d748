package com.privonor.android.store.entity.request.payment;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the store SDK's CustomParameters: named values sent with an order (the store hands
 * them back in the order's events).
 */
public final class CustomParameters {
    /** A parameter's value. */
    public abstract static class Value {
        abstract Object toJson();

        /** A text value. */
        public static final class String extends Value {
            private final java.lang.String value;

            public String(java.lang.String value) {
                this.value = value;
            }

            @Override Object toJson() {
                return value;
            }
        }
    }

    /** Collects parameters in the order they are added. */
    public static final class Builder {
        private final Map<String, Value> params = new LinkedHashMap<>();

        public Builder addParam(String key, Value value) {
            params.put(key, value);
            return this;
        }

        public CustomParameters build() {
            return new CustomParameters(new LinkedHashMap<>(params));
        }
    }

    private final Map<String, Value> params;

    private CustomParameters(Map<String, Value> params) {
        this.params = params;
    }

    JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        for (Map.Entry<String, Value> param : params.entrySet()) {
            json.put(param.getKey(), param.getValue().toJson());
        }
        return json;
    }
}
