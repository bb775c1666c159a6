package com.selberio.blast2go.api.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the services that the application hands to Blast2GO, one by type.
 */
public enum B2GContextService {

    /**
     * This single instance is shared by the whole JVM.
     */
    INSTANCE;

    /**
     * ConcurrentHashMap lets threads register and look up without locking. It rejects null, so
     * registering a null service throws NullPointerException.
     */
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();

    /**
     * Registers a service under its type, in place of any registered before.
     * 
     * @param type of the service
     * @param service to register
     */
    public <T> void register(Class<T> type, T service) {
        services.put(type, service);
    }

    /**
     * Returns whether a service of the given type is registered.
     * 
     * @param type of the service
     * @return if it is registered
     */
    public boolean contains(Class<?> type) {
        return services.containsKey(type);
    }

    /**
     * Returns the registered service of the given type.
     * 
     * @param type of the service
     * @return the service, or <code>null</code> if none is registered
     */
    public <T> T get(Class<T> type) {
        // Casting null gives null, so an unregistered type returns null instead of throwing.
        return type.cast(services.get(type));
    }

}
