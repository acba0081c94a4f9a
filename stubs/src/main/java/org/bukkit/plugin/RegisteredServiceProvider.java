// Stand-in for the Bukkit server API: a registered service provider.
package org.bukkit.plugin;

/**
 * Offers only getProvider; Bukkit also has getService, getPlugin and getPriority.
 */
public class RegisteredServiceProvider<T> {
    final Class<T> service;
    final Plugin plugin;
    final ServicePriority priority;
    private final T provider;

    RegisteredServiceProvider(Class<T> service, T provider, ServicePriority priority, Plugin plugin) {
        this.service = service;
        this.provider = provider;
        this.priority = priority;
        this.plugin = plugin;
    }

    public T getProvider() {
        return provider;
    }
}
