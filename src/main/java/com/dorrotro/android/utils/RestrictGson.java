/*
 * Builds a Gson whose deserializers refuse to coerce JSON values into another kind. Strings must
 * be JSON strings and booleans must be JSON booleans. Int, long and short values must be JSON
 * numbers that fit the target type exactly. Each deserializer logs the raw element, maps JSON null
 * to null and throws JsonParseException on any mismatch. getGson creates a new instance on each
 * call and registers each numeric and boolean deserializer for both the primitive and the boxed
 * type.
 */
package com.dorrotro.android.utils;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

public class RestrictGson {

    /**
     * Accepts only JSON true or false; a number or a quoted string such as "true" throws instead
     * of being converted.
     */
    private static class BooleanJsonDeserializer implements JsonDeserializer<Boolean> {

        @Override
        public Boolean deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {

            Log.d("RestrictGson","deserialize:"+json.toString());
            if(json.isJsonNull()) {
                return null;

            }

            // Arrays and objects are rejected here, which makes the cast to JsonPrimitive below
            // valid.
            if (!json.isJsonPrimitive() ) {
                throw new JsonParseException("must boolean");
            } else {
                final JsonPrimitive prim = (JsonPrimitive) json;
                if(!prim.isBoolean()){
                    Log.e("RestrictGson","deserialize failed , must boolean:"+prim.toString());
                    throw new JsonParseException("must Number");
                }
            }
            return json.getAsBoolean();
        }
    }

    private static class ShortJsonDeserializer implements JsonDeserializer<Short> {

        @Override
        public Short deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            Log.d("RestrictGson","deserialize:"+json.toString());

            if(json.isJsonNull()) {
                return null;

            }

            // A quoted number such as "5" is a string primitive, so it fails the isNumber check
            // below instead of being parsed.
            if (!json.isJsonPrimitive()) {
                throw new JsonParseException("must Number");
            } else {
                final JsonPrimitive prim = (JsonPrimitive) json;
                // The JSON kind is checked here; the value must then be an exact short.
                if(!prim.isNumber()){
                    Log.e("RestrictGson","deserialize failed , must Number:"+prim.toString());
                    Thread.dumpStack();
                    throw new JsonParseException("must Number");
                }
            }
            try {
                // BigDecimal keeps the exact digits, and shortValueExact throws when there is a
                // nonzero fraction or the value is outside -32768..32767: 40000 and 1.5 fail,
                // while 7.0 passes as 7.
                return json.getAsBigDecimal().shortValueExact();
            } catch (ArithmeticException e) {
                // Wraps the range or fraction error as JsonParseException, keeping the cause, so
                // callers handle one exception type.
                throw new JsonParseException("must short:" + json.toString(), e);
            }
        }
    }

    private static class LongJsonDeserializer implements JsonDeserializer<Long> {

        @Override
        public Long deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            Log.d("RestrictGson","deserialize:"+json.toString());

            if(json.isJsonNull()) {
                return null;

            }

            if (!json.isJsonPrimitive()) {
                throw new JsonParseException("must Number");
            } else {
                final JsonPrimitive prim = (JsonPrimitive) json;
                if(!prim.isNumber()){
                    Log.e("RestrictGson","deserialize failed , must Number:"+prim.toString());
                    Thread.dumpStack();
                    throw new JsonParseException("must Number");
                }
            }
            try {
                // Parsing through BigDecimal avoids rounding through double, so
                // 9223372036854775808 (2^63) throws instead of becoming a nearby long.
                return json.getAsBigDecimal().longValueExact();
            } catch (ArithmeticException e) {
                throw new JsonParseException("must long:" + json.toString(), e);
            }
        }
    }

    private static class IntJsonDeserializer implements JsonDeserializer<Integer> {

        @Override
        public Integer deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            Log.d("RestrictGson","deserialize:"+json.toString());

            if(json.isJsonNull()) {
                return null;

            }

            if (!json.isJsonPrimitive()) {
                throw new JsonParseException("must Number");
            } else {
                final JsonPrimitive prim = (JsonPrimitive) json;
                if(!prim.isNumber()){
                    Log.e("RestrictGson","deserialize failed , must Number:"+prim.toString());
                    Thread.dumpStack();
                    throw new JsonParseException("must Number");
                }
            }
            try {
                // Values outside the int range or with a fraction throw: 2147483648 fails, while
                // 1e3 passes as 1000.
                return json.getAsBigDecimal().intValueExact();
            } catch (ArithmeticException e) {
                throw new JsonParseException("must int:" + json.toString(), e);
            }
        }
    }

    /**
     * The registered adapters only affect fromJson. toJson output keeps Gson's default
     * serialization, apart from the pretty printing set below.
     */
    public static Gson getGson(){
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Numbers and booleans are not turned into their text, so a JSON 5 for a String field
        // throws.
        gsonBuilder.registerTypeAdapter(String.class, new JsonDeserializer<String>(){

            @Override
            public String deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
                Log.d("RestrictGson","deserialize:"+json.toString());
                if(json.isJsonNull()) {
                    return null;

                }


                if (!json.isJsonPrimitive() ) {
                        throw new JsonParseException("must String , now is not primitive");

                } else {
                    final JsonPrimitive prim = (JsonPrimitive) json;
                    if(!prim.isString()){
                        Log.e("RestrictGson","deserialize failed , must String:"+prim.toString());
                        throw new JsonParseException("must String , now is not String");

                    }
                }

                return json.getAsString();
            }
        });
        // Gson picks adapters by exact type, so primitive and boxed fields each need their own
        // registration to be checked.
        gsonBuilder.registerTypeAdapter(int.class, new IntJsonDeserializer());
        gsonBuilder.registerTypeAdapter(Integer.class, new IntJsonDeserializer());


        gsonBuilder.registerTypeAdapter(long.class, new LongJsonDeserializer());
        gsonBuilder.registerTypeAdapter(Long.class, new LongJsonDeserializer());

        gsonBuilder.registerTypeAdapter(short.class, new ShortJsonDeserializer());
        gsonBuilder.registerTypeAdapter(Short.class, new ShortJsonDeserializer());

        gsonBuilder.registerTypeAdapter(Boolean.class,new BooleanJsonDeserializer());
        gsonBuilder.registerTypeAdapter(boolean.class,new BooleanJsonDeserializer());

        gsonBuilder.setPrettyPrinting();
        return gsonBuilder.create();
    }

}
