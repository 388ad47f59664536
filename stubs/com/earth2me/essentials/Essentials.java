// Stand-in for the Essentials plug-in: /tp NAME and /back.
package com.earth2me.essentials;

import java.util.*;

import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Essentials extends JavaPlugin implements CommandExecutor {

    private final Set<UUID> withPreviousLocation = new HashSet<>();

    @Override
    public void onEnable() {
        getCommand("tp").setExecutor(this);
        getCommand("back").setExecutor(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        boolean tp = command == getCommand("tp");
        Player player = tp ? getServer().getPlayer(args[0]) : (Player) sender;
        // Nobody moves here: a teleport only fires PlayerTeleportEvent and marks the player as
        // having a previous location.
        if (tp || withPreviousLocation.contains(player.getUniqueId())) {
            getServer().getPluginManager().callEvent(new PlayerTeleportEvent(player));
            withPreviousLocation.add(player.getUniqueId());
            player.sendMessage("Teleported.");
        } else {
            player.sendMessage("You have no previous location.");
        }
        return true;
    }
}
