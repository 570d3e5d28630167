package com.dorrotro.android.utils;

import com.google.gson.GsonBuilder;

public class JsonObjectAdapter {
    public static GsonBuilder GsonBuilder() {
        GsonBuilder gson = new GsonBuilder();
        // Fields typed JsonObject keep the raw parsed tree in both directions through Gson's own
        // adapter, which may not be overridden.
        gson.disableHtmlEscaping();
        // Only fields marked @Expose are read or written; others are skipped.
        gson.excludeFieldsWithoutExposeAnnotation();
        return gson;
    }
}
