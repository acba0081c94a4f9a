// Stand-in for the Bukkit server API: services that plug-ins offer each other.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.List;

public final class ServicesManager {
    private final List<RegisteredServiceProvider<?>> providers = new ArrayList<>();

    /**
     * Fires no ServiceRegisterEvent, which Bukkit fires on each registration.
     */
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        providers.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        RegisteredServiceProvider<T> best = null;
        for (RegisteredServiceProvider<?> provider : providers) {
            if (provider.service == service && (best == null || provider.priority.compareTo(best.priority) > 0)) {
                best = (RegisteredServiceProvider<T>) provider;
            }
        }
        return best;
    }

    public void unregisterAll(Plugin plugin) {
        providers.removeIf(provider -> provider.plugin == plugin);
    }
}
