/*
 * Gson deserializer for Stops that returns a freshly constructed Stops when the "stops" member is
 * an empty JSON object, and otherwise re-reads the whole object with a plain Gson.
 */
package com.obriza.winnipegtransitapp.transit.classes.deserializer.classes;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.obriza.winnipegtransitapp.transit.classes.Stops;

import java.lang.reflect.Type;

public class StopsDeserializer implements JsonDeserializer<Stops> {

    @Override
    public Stops deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        Stops stops = new Stops();

        JsonObject jsonObject = json.getAsJsonObject();

        if (jsonObject != null) {
            JsonElement stopsElement = jsonObject.get("stops");
            // Text comparison: only an exactly empty object "{}" matches, not an empty array.
            if (stopsElement.toString().equals("{}")) {
                return stops;
            }
            Gson gson = new Gson();
            // A fresh Gson with no registered adapters uses default field mapping and does not
            // call back into this class.
            stops = gson.fromJson(jsonObject.toString(), Stops.class);
        }
        return stops;
    }
}
