// Stand-in for Nuclear Radiation's isotope: its id.
package igentuman.nr.api.isotope;

public final class Isotope {
    private final String id;

    Isotope(String id) { this.id = id; }

    public String getId() { return id; }
}
