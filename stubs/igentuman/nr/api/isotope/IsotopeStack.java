// Stand-in for Nuclear Radiation's isotope stack: an isotope, its amount and a time.
package igentuman.nr.api.isotope;

public final class IsotopeStack {
    private final Isotope isotope;
    private final double amount;
    private final long time;

    public IsotopeStack(Isotope isotope, double amount, long time) {
        this.isotope = isotope;
        this.amount = amount;
        this.time = time;
    }

    public Isotope getIsotope() { return isotope; }

    public double getAmount() { return amount; }
}
