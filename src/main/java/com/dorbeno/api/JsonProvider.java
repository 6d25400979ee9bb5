package com.dorbeno.api;

public abstract class JsonProvider {
    public abstract String encodeObject(Object obj);

    public abstract String encodeFormatted(Object obj);

    public abstract Object decode(String json, Class clazz);

    // static helpers
    private static JsonProvider instance;

    // Sets the JSON provider used by the static helpers.
    public static void setInstance(JsonProvider instance) {
        JsonProvider.instance = instance;
    }

    /**
     * Throws until setInstance has been called; every static helper goes through here.
     */
    public static JsonProvider getInstance() {
        if (instance == null) {
            throw new RuntimeException("jsonwrapper not initialized");
        }
        return instance;
    }

    public static String toJson(JsonSerializable obj) {
        return getInstance().encodeObject(obj);
    }

    public static String encode(Object obj) {
        return getInstance().encodeObject(obj);
    }

    /**
     * Decodes the given JSON into an instance of the given class, or returns
     * null if the JSON is null.
     */
    public static <T> T deserialize(String json, Class<T> clazz) {
        if (json == null) {
            return null;
        }
        // The cast throws ClassCastException when clazz does not extend JsonSerializable.
        return (T) (JsonSerializable) JsonProvider.getInstance()
                .decode(json, clazz);
    }
}
