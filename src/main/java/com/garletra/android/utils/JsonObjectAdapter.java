/*
 * Configures a Gson builder whose JsonObject values pass through unchanged in both directions, so
 * raw JSON trees can sit in model fields. Callers still call create() on the result.
 */
package com.garletra.android.utils;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class JsonObjectAdapter 
{
	public static GsonBuilder GsonBuilder()
    {
        GsonBuilder ret =  new GsonBuilder();
        ret.registerTypeAdapter(JsonObject.class, new JsonDeserializer<JsonObject>() 
        {
            @Override
            public JsonObject deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) 
            {
                // Throws ClassCastException when the JSON at this position is not an object.
                return (JsonObject) json;
            }
        });
        
        ret.registerTypeAdapter(JsonObject.class, new JsonSerializer<JsonObject>() 
        {
            @Override   
            public JsonElement serialize(JsonObject src, Type typeOfSrc, JsonSerializationContext context) 
            {
                return (JsonElement)src;
            }
        });
        
        ret.disableHtmlEscaping();
        // Only fields marked @Expose are read or written; all others are skipped.
        ret.excludeFieldsWithoutExposeAnnotation();
        return ret;
    }
}
