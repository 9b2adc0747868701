// Stand-in for Nuclear Radiation's isotope registry: the isotopes by id (those this mod names: u_238, pu_239).
package igentuman.nr.api.isotope;

import java.util.Map;

public final class IsotopeRegistry {
    private static final Map<String, Isotope> ISOTOPES = Map.of("u_238", new Isotope("u_238"), "pu_239", new Isotope("pu_239"));

    private IsotopeRegistry() {}

    public static Isotope get(String id) { return ISOTOPES.get(id); }
}
