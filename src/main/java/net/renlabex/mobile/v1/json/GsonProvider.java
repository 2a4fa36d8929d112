/*
 * Lazily builds one shared Gson that uses GsonExclusionStrategy and the date pattern
 * yyyy-MM-dd'T'HH:mm:ss, with no zone or milliseconds, and returns that same instance on later
 * calls.
 */
package net.renlabex.mobile.v1.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonProvider {

    private static Gson gson = null;

    public static Gson getGson(){
        if(gson == null){
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.setExclusionStrategies(new GsonExclusionStrategy());
            gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            gson = gsonBuilder.create();
        }
        return gson;
    }

}
