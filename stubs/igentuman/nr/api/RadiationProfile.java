// Stand-in for Nuclear Radiation's radiation profile: the isotope stacks it holds.
package igentuman.nr.api;

import igentuman.nr.api.isotope.IsotopeStack;
import java.util.ArrayList;
import java.util.List;

public final class RadiationProfile {
    private final List<IsotopeStack> stacks = new ArrayList<>();

    public RadiationProfile() {}

    public static RadiationProfile empty() { return new RadiationProfile(); }

    public void put(IsotopeStack stack) { stacks.add(stack); }

    public List<IsotopeStack> getStacks() { return List.copyOf(stacks); }
}
