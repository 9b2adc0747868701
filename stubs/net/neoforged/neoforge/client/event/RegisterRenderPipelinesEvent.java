// Stand-in for NeoForge's RegisterRenderPipelinesEvent: takes each pipeline once (a second registration fails, as in NeoForge); nothing is compiled.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayList;
import java.util.List;

public class RegisterRenderPipelinesEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
    private final List<RenderPipeline> pipelines = new ArrayList<>();

    public void registerPipeline(RenderPipeline pipeline) {
        if (pipelines.contains(pipeline)) throw new IllegalArgumentException("Pipeline registered twice: " + pipeline);
        pipelines.add(pipeline);
    }
}
