// Stand-in for FTB Teams' API entry: api() answers the one API, whose getManager() holds the teams.
package dev.ftb.mods.ftbteams.api;

public final class FTBTeamsAPI {
    private static final FTBTeamsAPI API = new FTBTeamsAPI();
    private final TeamManager manager = new TeamManager();

    private FTBTeamsAPI() {}

    public static FTBTeamsAPI api() { return API; }

    public TeamManager getManager() { return manager; }
}
