// Stand-in for the LuckPerms plug-in: its API, with groups and permissions in memory.
package standin;

import static net.luckperms.api.model.data.DataMutateResult.*;
import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Consumer;
import lombok.SneakyThrows;
import net.luckperms.api.*;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.util.Tristate;
import org.bukkit.plugin.java.JavaPlugin;

public final class LuckPermsStandIn extends JavaPlugin {
    /**
     * Only these three groups ever exist here, and every new user starts in default. LuckPerms
     * instead loads its groups from its storage.
     */
    private final List<String> groups = List.of("default", "vip", "moderator");
    private final Map<UUID, Set<String>> userGroups = new ConcurrentHashMap<>();
    /**
     * Grants live only in memory and are lost when the process ends. LuckPerms keeps them in its
     * storage.
     */
    private final Map<UUID, Set<String>> permissions = new ConcurrentHashMap<>();

    @Override
    @SneakyThrows
    public void onEnable() {
        Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
        // In this stub the LuckPerms API is exposed only once the plug-in is enabled, by putting a
        // proxy into the provider's registry through reflection. Nothing it holds is saved.
        register.setAccessible(true);
        register.invoke(null, proxy(LuckPerms.class, null));
    }

    public void grant(UUID playerId, String permission) {
        permissions.computeIfAbsent(playerId, id -> ConcurrentHashMap.newKeySet()).add(permission);
    }

    public boolean hasPermission(UUID playerId, String permission) {
        return permissions.getOrDefault(playerId, Set.of()).contains(permission);
    }

    private Set<String> groupsOf(UUID playerId) {
        return userGroups.computeIfAbsent(playerId, id -> new ConcurrentSkipListSet<>(Set.of("default")));
    }

    // All API objects: one handler keyed by player id or group name; other calls proxy their return type.
    @SuppressWarnings("unchecked")
    private Object proxy(Class<?> type, Object key) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (self, method, args) -> switch (method.getName()) {
            case "getLoadedGroups" -> Set.copyOf(groups.stream().map(name -> proxy(Group.class, name)).toList());
            case "getGroup" -> groups.stream().filter(((String) args[0])::equalsIgnoreCase).findFirst()
                    .map(name -> proxy(Group.class, name)).orElse(null);
            case "getName", "getGroupName" -> key;
            case "loadUser" -> CompletableFuture.completedFuture(proxy(User.class, args[0]));
            case "modifyUser" -> {
                ((Consumer<Object>) args[1]).accept(proxy(User.class, args[0]));
                System.out.println("[LuckPerms] " + args[0] + " groups: " + groupsOf((UUID) args[0]));
                yield CompletableFuture.completedFuture(null);
            }
            case "group" -> proxy(type, args[0]);
            case "build" -> proxy(InheritanceNode.class, key);
            case "add" -> groupsOf((UUID) key).add(((InheritanceNode) args[0]).getGroupName()) ? SUCCESS : FAIL_ALREADY_HAS;
            case "remove" -> groupsOf((UUID) key).remove(((InheritanceNode) args[0]).getGroupName()) ? SUCCESS : FAIL_LACKS;
            // Only direct grants count here, so group membership gives no permissions. LuckPerms
            // also works out permissions inherited from groups.
            case "checkPermission" -> hasPermission((UUID) key, (String) args[0]) ? Tristate.TRUE : Tristate.UNDEFINED;
            case "equals" -> self == args[0];
            case "hashCode" -> System.identityHashCode(self);
            default -> proxy(method.getReturnType(), key);
        });
    }
}
