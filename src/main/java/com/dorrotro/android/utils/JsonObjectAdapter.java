package com.dorrotro.android.utils;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class JsonObjectAdapter {
    public static GsonBuilder GsonBuilder() {
        GsonBuilder gson = new GsonBuilder();
        // Fields typed JsonObject keep the raw parsed tree in both directions.
        gson.registerTypeAdapter(JsonObject.class, new JsonDeserializer<JsonObject>() {

            @Override
            public JsonObject deserialize(JsonElement src, Type typeOfSrc,
                                          JsonDeserializationContext context) {
                // A non-object value, such as an array, fails this cast with ClassCastException.
                return (JsonObject) src;
            }
        });

        gson.registerTypeAdapter(JsonObject.class, new JsonSerializer<JsonObject>() {

            @Override
            public JsonElement serialize(JsonObject src, Type typeOfSrc, JsonSerializationContext context) {
                return src;
            }
        });
        gson.disableHtmlEscaping();
        // Only fields marked @Expose are read or written; others are skipped.
        gson.excludeFieldsWithoutExposeAnnotation();
        return gson;
    }
}
