/*
 * Gson deserializer that unwraps the "stop-schedule" member into a StopSchedule. It also copies
 * the top-level "query-time" string onto the result.
 */
package com.obriza.winnipegtransitapp.transit.classes.deserializer.classes;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.obriza.winnipegtransitapp.transit.classes.StopSchedule;

import java.lang.reflect.Type;

public class StopScheduleDeserializer implements JsonDeserializer<StopSchedule> {

    @Override
    public StopSchedule deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        StopSchedule stopSchedule = new StopSchedule();

        JsonObject jsonObject = json.getAsJsonObject();

        if (jsonObject != null) {
            // Read before the nested parse so it can be applied to whichever StopSchedule ends up
            // being returned.
            String queryTime = jsonObject.get("query-time").getAsString();
            JsonElement stopScheduleElement = jsonObject.get("stop-schedule");
            if (stopScheduleElement != null) {
                Gson gson = new Gson();
                // Only the nested object is parsed, and with a plain Gson, so the top-level fields
                // are ignored and this deserializer is not re-entered.
                stopSchedule = gson.fromJson(stopScheduleElement.toString(), StopSchedule.class);
            }
            // Set after fromJson because that call replaces the default instance; when
            // "stop-schedule" is absent, the default StopSchedule still receives the query time.
            if (queryTime != null) {
                stopSchedule.setQueryTime(queryTime);
            }
        }
        return stopSchedule;
    }
}
