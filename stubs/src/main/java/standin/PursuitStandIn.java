// Stand-in host: the pursuit plug-in (stars, fines, police) as a CriminalPursuitProvider, and a BankSystemApi caller.
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;

public final class PursuitStandIn implements InvocationHandler {
    private static final String API = "ru.torrimex.bankSystem.api.";
    private static final int CAP = 5;
    private final StandInServer server;
    private final ClassLoader loader;
    private final Map<UUID, Integer> stars = new HashMap<>();
    private final Map<String, Fine> fines = new LinkedHashMap<>();
    private final Set<String> paid = new HashSet<>();
    private final Map<UUID, String> reserved = new HashMap<>();
    private final Set<UUID> police = new HashSet<>();

    private record Fine(String id, UUID owner, long amount, String reason) {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public PursuitStandIn(StandInServer server) {
        this.server = server;
        this.loader = loader(server);
        Class type = type(loader, "CriminalPursuitProvider");
        server.getServicesManager().register(type, Proxy.newProxyInstance(loader, new Class<?>[] {type}, this), null,
                ServicePriority.Normal);
    }

    public String fine(Player player, long amount, String reason) {
        String id = Integer.toString(fines.size() + 1);
        fines.put(id, new Fine(id, player.getUniqueId(), amount, reason));
        return id;
    }

    public void police(Player player) {
        police.add(player.getUniqueId());
    }

    public int stars(Player player) {
        return stars.getOrDefault(player.getUniqueId(), 0);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws ReflectiveOperationException {
        switch (method.getName()) {
            case "addWanted" -> {
                Player target = (Player) args[0].getClass().getMethod("target").invoke(args[0]);
                int asked = (int) args[0].getClass().getMethod("stars").invoke(args[0]);
                int total = target == null ? 0 : stars(target);
                int added = Math.min(asked, CAP - total);
                String status = target == null || asked < 1 ? "INVALID"
                        : added == 0 ? "MAXIMUM" : added < asked ? "CAPPED" : "ADDED";
                if (!status.equals("INVALID")) {
                    stars.put(target.getUniqueId(), total += added);
                    server.print("[pursuit] " + target.getName() + " wanted " + total + "/" + CAP + " " + status);
                }
                return record("WantedResult", constant(status), status.equals("INVALID") ? 0 : added, total, null);
            }
            case "unpaidFines" -> {
                List<Object> unpaid = new ArrayList<>();
                for (Fine fine : fines.values()) {
                    if (fine.owner().equals(args[0]) && !paid.contains(fine.id())) {
                        unpaid.add(fineRecord(fine));
                    }
                }
                return unpaid;
            }
            case "reserveFine" -> {
                Fine fine = fines.get(args[1]);
                if (fine == null || !fine.owner().equals(args[0]) || paid.contains(fine.id())
                        || reserved.containsValue(fine.id())) {
                    return Optional.empty();
                }
                UUID token = UUID.randomUUID();
                reserved.put(token, fine.id());
                return Optional.of(record("FineReservation", token, fineRecord(fine)));
            }
            case "completeFine" -> {
                String id = reserved.remove(args[0]);
                if (id == null) {
                    return false;
                }
                paid.add(id);
                server.print("[pursuit] fine " + id + " paid");
                return true;
            }
            case "cancelFine" -> {
                reserved.remove(args[0]);
                return null;
            }
            case "onlinePolice" -> {
                return server.getOnlinePlayers().stream().map(Player::getUniqueId).filter(police::contains).toList();
            }
            case "hashCode" -> {
                return System.identityHashCode(proxy);
            }
            case "equals" -> {
                return proxy == args[0];
            }
            default -> {
                return "PursuitStandIn";
            }
        }
    }

    public static boolean hack(StandInServer server, Player player, int rows, int panels, long seconds) {
        Class<?> api = type(loader(server), "BankSystemApi");
        Class<?> challenge = type(loader(server), "HackChallenge");
        RegisteredServiceProvider<?> registration = server.getServicesManager().getRegistration(api);
        Consumer<Object> callback = outcome -> server.print("[" + player.getName() + "] hack " + outcome);
        try {
            Object hack = challenge.getConstructor(int.class, int.class, long.class, String.class)
                    .newInstance(rows, panels, seconds, "Hack");
            if (registration == null) return false;
            Object provider = registration.getProvider();
            server.print("BankSystemApi v" + api.getMethod("apiVersion").invoke(provider) + ", main resource "
                    + api.getMethod("mainResourceId").invoke(provider));
            return (boolean) api.getMethod("startHack", Player.class, challenge, Consumer.class)
                    .invoke(provider, player, hack, callback);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private Object fineRecord(Fine fine) throws ReflectiveOperationException {
        return record("FineRecord", fine.id(), fine.amount(), fine.reason(), "pursuit");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object constant(String status) {
        return Enum.valueOf((Class) type(loader, "WantedResult$Status"), status);
    }

    private Object record(String name, Object... values) throws ReflectiveOperationException {
        Class<?> type = type(loader, name);
        return type.getDeclaredConstructor(Arrays.stream(type.getRecordComponents()).map(RecordComponent::getType)
                .toArray(Class<?>[]::new)).newInstance(values);
    }

    private static ClassLoader loader(StandInServer server) {
        return server.getPluginManager().getPlugins()[0].getClass().getClassLoader();
    }

    private static Class<?> type(ClassLoader loader, String name) {
        try {
            return Class.forName(API + name, true, loader);
        } catch (ClassNotFoundException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
