// Stand-in for Paper's API (see README.md): passes each event to the @EventHandler methods that take it.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private record Handler(Listener listener, Method method, EventPriority priority, JavaPlugin plugin) {
    }

    /** Kept in EventPriority order, LOWEST first, and in the order registered within one priority. */
    private final List<Handler> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method, annotation.priority(), plugin));
            }
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    /** A handler that throws is logged, and the event goes on to the next one. */
    public <T extends Event> T callEvent(T event) {
        for (Handler handler : handlers) {
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    handler.plugin().getLogger().log(Level.SEVERE, "Could not pass event "
                            + event.getClass().getSimpleName(), e.getCause() != null ? e.getCause() : e);
                }
            }
        }
        return event;
    }
}
