/*
 * Gson deserializer for Plans that returns a freshly constructed Plans when the "plans" member is
 * an empty JSON object, and otherwise re-reads the whole object with a plain Gson.
 */
package com.obriza.winnipegtransitapp.transit.classes.deserializer.classes;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.obriza.winnipegtransitapp.transit.classes.Plans;

import java.lang.reflect.Type;

public class PlansDeserializer implements JsonDeserializer<Plans> {

    @Override
    public Plans deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        Plans plans = new Plans();
        JsonObject jsonObject = json.getAsJsonObject();

        if (jsonObject != null) {
            JsonElement plansElement = jsonObject.get("plans");
            // Text comparison: only an exactly empty object "{}" matches, not an empty array.
            if (plansElement.toString().equals("{}")) {
                return plans;
            }
            Gson gson = new Gson();
            // A fresh Gson with no registered adapters maps the fields by default rules and does
            // not call back into this class.
            plans = gson.fromJson(jsonObject.toString(), Plans.class);
        }
        return plans;
    }
}
