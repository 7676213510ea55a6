/*
 * Gson deserializer for Routes that gives null, not an empty Routes, when the "routes" member is
 * an empty JSON object. Otherwise it re-reads the whole object with a plain Gson, so callers must
 * handle a null result.
 */
package com.obriza.winnipegtransitapp.transit.classes.deserializer.classes;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.obriza.winnipegtransitapp.transit.classes.Routes;

import java.lang.reflect.Type;

public class RoutesDeserializer implements JsonDeserializer<Routes> {

    @Override
    public Routes deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        Routes routes = new Routes();

        JsonObject jsonObject = json.getAsJsonObject();

        if (jsonObject != null) {
            JsonElement routesElement = jsonObject.get("routes");
            if (routesElement.toString().equals("{}")) {
                // The pre-built empty Routes is discarded here, unlike in the sibling
                // deserializers, which return theirs.
                routes = null;
            } else {
                Gson gson = new Gson();
                // A plain Gson has no custom adapters, so this parse does not re-enter this
                // deserializer.
                routes = gson.fromJson(jsonObject.toString(), Routes.class);
            }
        }
        return routes;
    }
}
