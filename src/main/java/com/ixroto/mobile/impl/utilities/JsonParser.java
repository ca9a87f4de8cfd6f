package com.ixroto.mobile.impl.utilities;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonNull;
import com.google.gson.internal.Primitives;

import java.io.StringReader;
import java.io.StringWriter;

public class JsonParser {

    private static Gson gson = new GsonBuilder().create();

    /**
     * Convert JSON String to any object based on the class
     *
     * @param jsonString - JSON String
     * @param mClass - Class to be converted to
     * @return - object converted, null for a null JSON String
     */
    public static final <T> T getFromJSON(String jsonString, Class<T> mClass) {
        // A null string gives null without calling Gson. Primitives.wrap lets a primitive class
        // such as int.class cast the boxed result instead of failing.
        Object object = jsonString == null ? null : gson.fromJson(new StringReader(jsonString), mClass);
        return Primitives.wrap(mClass).cast(object);
    }

    /**
     * Convert any object to JSON String
     *
     * @param input - object to be converted
     * @return - JSON string
     */
    public static final <T> String toJSON(T input) {
        // Null input serialises to the JSON literal "null" rather than returning a null String.
        if (input == null) {
            JsonNull jsonNull = JsonNull.INSTANCE;
            StringWriter writer = new StringWriter();
            gson.toJson(jsonNull, writer);
            return writer.toString();
        }
        // The runtime class is used, so fields of a subclass are written, not only those of the
        // declared type.
        Class inputClass = input.getClass();
        StringWriter writer = new StringWriter();
        gson.toJson(input, inputClass, writer);
        return writer.toString();
    }
}
