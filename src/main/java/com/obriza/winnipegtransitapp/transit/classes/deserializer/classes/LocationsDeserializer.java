/*
 * Gson deserializer for Locations. When the "locations" member is an empty JSON object it returns
 * a freshly constructed Locations. Otherwise it re-reads the whole object with a plain Gson.
 */
package com.obriza.winnipegtransitapp.transit.classes.deserializer.classes;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.obriza.winnipegtransitapp.transit.classes.Locations;

import java.lang.reflect.Type;

public class LocationsDeserializer implements JsonDeserializer<Locations> {

    @Override
    public Locations deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        Locations locations = new Locations();

        JsonObject jsonObject = json.getAsJsonObject();

        if (jsonObject != null) {
            JsonElement locationsElement = jsonObject.get("locations");
            // Compares serialized text, so only an exactly empty object "{}" takes this path; an
            // empty array does not.
            if (locationsElement.toString().equals("{}")) {
                return locations;
            }
            // A new Gson has no adapters registered, so this parse uses default field mapping and
            // does not re-enter this deserializer.
            Gson gson = new Gson();
            locations = gson.fromJson(jsonObject.toString(), Locations.class);
        }
        return locations;
    }
}
