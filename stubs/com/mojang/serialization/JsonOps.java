// Stand-in for DataFixerUpper's JsonOps: the Gson JSON format (identity conversion).
package com.mojang.serialization;

import com.google.gson.JsonElement;

public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {}

    public JsonElement toJson(JsonElement input) { return input; }

    public JsonElement fromJson(JsonElement json) { return json; }
}
