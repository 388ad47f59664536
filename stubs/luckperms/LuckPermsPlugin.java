// Stand-in for the LuckPerms plug-in: permission group.NAME gives primary group NAME.
package luckperms;

import java.lang.reflect.*;
import java.util.function.Function;

import net.luckperms.api.*;
import net.luckperms.api.model.user.User;
import net.luckperms.api.platform.PlayerAdapter;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class LuckPermsPlugin extends JavaPlugin {

    @Override
    public void onEnable() throws ReflectiveOperationException {
        Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
        register.setAccessible(true);
        // Every method of each proxy answers alike, so any LuckPerms, adapter or User call yields
        // the next proxy or the group name.
        register.invoke(null, answering(LuckPerms.class, type -> answering(PlayerAdapter.class,
                player -> answering(User.class, none -> ((Player) player[0]).getPermissions().stream()
                        .filter(permission -> permission.startsWith("group.")).map(permission -> permission.substring(6))
                        .findFirst().orElse("default")))));
    }

    private static Object answering(Class<?> type, Function<Object[], Object> answer) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> answer.apply(args));
    }
}
