// Bukkit API stand-in.
package org.bukkit.entity;

import java.util.*;

import org.bukkit.command.CommandSender;

public class Player extends CommandSender {

    private final UUID uuid;

    public Player(String name, Set<String> permissions) {
        super(name, permissions);
        // Always name-derived, as on offline-mode servers.
        uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
    }

    public UUID getUniqueId() {
        return uuid;
    }
}
