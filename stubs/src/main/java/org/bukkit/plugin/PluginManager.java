// Stand-in for the Bukkit server API: plug-ins, their listeners and permissions.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

public final class PluginManager {
    private final List<Plugin> plugins = new ArrayList<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();
    private final List<Registration> listeners = new ArrayList<>();

    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    public void enablePlugin(Plugin plugin) {
        plugins.add(plugin);
        try {
            plugin.onEnable();
        } catch (RuntimeException | LinkageError exception) {
            Bukkit.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), exception);
        }
    }

    public void disablePlugin(Plugin plugin) {
        // Removes the plug-in from getPlugins, whereas Bukkit keeps a disabled plug-in listed and
        // only marks it disabled.
        if (!plugins.remove(plugin)) {
            return;
        }
        try {
            plugin.onDisable();
        } catch (RuntimeException | LinkageError exception) {
            Bukkit.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), exception);
        }
        listeners.removeIf(registration -> registration.plugin == plugin);
        Bukkit.getScheduler().cancelTasks(plugin);
        Bukkit.getServicesManager().unregisterAll(plugin);
    }

    /**
     * Registers listeners even for a plug-in that is not enabled, where Bukkit throws.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                listeners.add(new Registration(plugin, listener, method, handler));
            }
        }
    }

    public void callEvent(Event event) {
        List<Registration> matching = listeners.stream()
                .filter(registration -> registration.method.getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(registration -> registration.handler.priority()))
                .toList();
        for (Registration registration : matching) {
            if (registration.handler.ignoreCancelled() && event instanceof Cancellable cancellable
                    && cancellable.isCancelled()) {
                continue;
            }
            try {
                registration.method.invoke(registration.listener, event);
            } catch (InvocationTargetException | IllegalAccessException exception) {
                Throwable cause = exception instanceof InvocationTargetException invocation ? invocation.getCause() : exception;
                Bukkit.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName()
                        + " to " + registration.plugin.getName(), cause);
            }
        }
    }

    public Permission getPermission(String name) {
        return permissions.get(name.toLowerCase(Locale.ROOT));
    }

    public void addPermission(Permission permission) {
        String name = permission.getName().toLowerCase(Locale.ROOT);
        if (permissions.containsKey(name)) {
            throw new IllegalArgumentException("The permission " + name + " is already defined!");
        }
        permissions.put(name, permission);
    }

    public void removePermission(Permission permission) {
        permissions.remove(permission.getName().toLowerCase(Locale.ROOT));
    }

    private record Registration(Plugin plugin, Listener listener, Method method, EventHandler handler) {
    }
}
