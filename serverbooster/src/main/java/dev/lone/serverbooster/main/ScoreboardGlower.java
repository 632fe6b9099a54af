/*
 * Makes entities glow for everyone by putting each one on a main-scoreboard team for its colour,
 * whose team colour sets the outline, and turning on the entity's glowing flag. Both overloads
 * ignore the viewer arguments. removeGlowTeams unregisters every team whose name starts with
 * serverbooster_, which covers all teams this class creates.
 */
package dev.lone.serverbooster.main;

import java.util.Collection;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

public class ScoreboardGlower extends GlowManager
{

    public static void removeGlowTeams()
    {
        ScoreboardManager scoreboardManager = Bukkit.getScoreboardManager();
        if (scoreboardManager != null)
            scoreboardManager.getMainScoreboard().getTeams().stream()
                    .filter(team -> team.getName().startsWith("serverbooster_"))
                    .forEach(Team::unregister);
    }

    @Override
    public void setGlowing(Entity entity, Player player, ChatColor color)
    {
        applyTeamGlow(entity, color);
    }

    @Override
    public void setGlowing(Entity entity, Collection players, ChatColor color)
    {
        applyTeamGlow(entity, color);
    }

    private void applyTeamGlow(Entity entity, ChatColor color)
    {
        ScoreboardManager m = Bukkit.getScoreboardManager();
        // With no scoreboard manager available, this returns without marking the entity as
        // glowing.
        if (m == null) return;
        Scoreboard main = m.getMainScoreboard();
        // One shared team per colour, e.g. "serverbooster_RED"; entities are keyed by UUID string
        // as team entries, players by name.
        Team team = main.getTeam("serverbooster_" + color.name());
        // The colour is set only when the team is first registered; an existing team of that name
        // keeps whatever colour it already has.
        if (team == null)
        {
            team = main.registerNewTeam("serverbooster_" + color.name());
            team.setColor(color);
        }
        team.addEntry(entity instanceof Player ? entity.getName() : entity.getUniqueId().toString());
        entity.setGlowing(true);
    }
}
