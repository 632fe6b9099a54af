// Stand-in for the Bukkit API's Scoreboard: its teams.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Scoreboard {
    final Map<String, Team> teams = new LinkedHashMap<>();

    public Team getTeam(String name) {
        return teams.get(name);
    }

    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team " + name + " already exists");
        Team team = new Team(this, name);
        teams.put(name, team);
        return team;
    }

    public Set<Team> getTeams() {
        return new LinkedHashSet<>(teams.values());
    }
}
