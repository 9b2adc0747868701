// Stand-in for Nuclear Radiation's attachment types: an entity's radiation data and a chunk's, each made on first use.
package igentuman.nr.radiation.storage;

import igentuman.nr.api.RadiationProfile;
import net.neoforged.neoforge.attachment.AttachmentType;

public final class NRAttachments {
    private NRAttachments() {}

    public static final AttachmentType<EntityRadiationData> ENTITY_RADIATION = AttachmentType.builder(EntityRadiationData::new).build();
    public static final AttachmentType<ChunkRadiationData> CHUNK_RADIATION = AttachmentType.builder(
            () -> new ChunkRadiationData(RadiationProfile.empty(), RadiationProfile.empty(), RadiationProfile.empty(), 0L)).build();
}
