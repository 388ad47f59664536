// Bukkit API stand-in.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerTeleportEvent extends PlayerEvent {

    /**
     * Bukkit's constructor also takes from and to locations.
     */
    public PlayerTeleportEvent(Player player) {
        super(player);
    }
}
