// Stand-in for Brigadier's Suggestions: the result of a suggestion request (tab completion is not shown, so the texts are not kept).
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    /** Tab completion is not shown in the stand-in, so the texts are not kept. */
    public Suggestions(List<String> texts) { }
}
