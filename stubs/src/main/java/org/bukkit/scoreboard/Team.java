// Stand-in for the Bukkit API's Team: name, colour and entries.
package org.bukkit.scoreboard;

import java.util.LinkedHashSet;
import java.util.Set;

import org.bukkit.ChatColor;

public class Team {
    private final Scoreboard board;
    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();
    private ChatColor color = ChatColor.RESET;

    Team(Scoreboard board, String name) {
        this.board = board;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ChatColor getColor() {
        return color;
    }

    public void setColor(ChatColor color) {
        this.color = color;
    }

    public void addEntry(String entry) {
        for (Team t : board.teams.values()) t.entries.remove(entry);
        entries.add(entry);
    }

    public Set<String> getEntries() {
        return new LinkedHashSet<>(entries);
    }

    /**
     * This stub only drops the team from its scoreboard and leaves it usable, unlike Bukkit, where
     * an unregistered team's methods throw IllegalStateException.
     */
    public void unregister() {
        board.teams.remove(name);
    }
}
