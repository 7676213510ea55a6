/*
 * Gson deserializer that accepts a stop either wrapped as {"stop": {...}} or given bare. Whichever
 * object is chosen is mapped to WidgetStop with a plain Gson.
 */
package com.obriza.winnipegtransitapp.transit.classes.deserializer.classes;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.obriza.winnipegtransitapp.transit.classes.WidgetStop;

import java.lang.reflect.Type;

public class WidgetStopDeserializer implements JsonDeserializer<WidgetStop> {

    @Override
    public WidgetStop deserialize(final JsonElement json, final Type type, final JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        Gson gson = new Gson();
        final JsonObject widgetStopObject;
        // The presence of a "stop" member alone decides the shape, so any object carrying that
        // member is unwrapped.
        final JsonElement stopElement = json.getAsJsonObject().get("stop");
        if (stopElement != null) {
            widgetStopObject = stopElement.getAsJsonObject();
        } else {
            widgetStopObject = json.getAsJsonObject();
        }
        // A plain Gson without adapters maps the fields directly and avoids calling this
        // deserializer again.
        WidgetStop widgetStop = gson.fromJson(widgetStopObject, WidgetStop.class);
        return widgetStop;
    }
}
