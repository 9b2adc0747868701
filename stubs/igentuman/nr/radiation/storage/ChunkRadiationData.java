// Stand-in for Nuclear Radiation's chunk radiation data: the three profiles and game time it was made with, and the air profile set on it.
package igentuman.nr.radiation.storage;

import igentuman.nr.api.RadiationProfile;

public final class ChunkRadiationData {
    private final RadiationProfile[] profiles;
    private final long time;
    private RadiationProfile air;

    public ChunkRadiationData(RadiationProfile a, RadiationProfile b, RadiationProfile c, long time) {
        this.profiles = new RadiationProfile[] {a, b, c};
        this.time = time;
    }

    public RadiationProfile getAir() { return air; }

    public void setAir(RadiationProfile air) { this.air = air; }
}
