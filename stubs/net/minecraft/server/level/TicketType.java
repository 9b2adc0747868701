// Stand-in for Minecraft's TicketType: a named kind of chunk ticket (what keeps chunks loaded and ticking).
package net.minecraft.server.level;

public final class TicketType {
    /**
     * This carries no timeout, unlike the game's portal ticket.
     */
    public static final TicketType PORTAL = new TicketType("portal");

    private final String name;

    private TicketType(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
