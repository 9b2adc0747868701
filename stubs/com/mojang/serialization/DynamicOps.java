// Stand-in for DataFixerUpper's DynamicOps: a data format, here converted to and from Gson JsonElement (the codecs' own form).
package com.mojang.serialization;

import com.google.gson.JsonElement;

public interface DynamicOps<T> {
    JsonElement toJson(T input);

    T fromJson(JsonElement json);
}
