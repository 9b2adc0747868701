// Stand-in for Brigadier's SuggestionsBuilder: accepts suggested texts (not kept; tab completion is not shown).
package com.mojang.brigadier.suggestion;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    /** Tab completion is not shown in the stand-in, so suggested texts are not kept. */
    public SuggestionsBuilder suggest(String text) { return this; }

    /**
     * Always empty here; Brigadier's holds the suggested texts.
     */
    public CompletableFuture<Suggestions> buildFuture() { return CompletableFuture.completedFuture(new Suggestions(List.of())); }
}
