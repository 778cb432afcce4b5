// Stand-in for atlassian-event's publisher: calls, synchronously, each registered listener's public
// @EventListener (or @PluginEventListener) methods whose single parameter type fits the event. A failing listener is
// logged; the others still run.
package hoststub.event;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.PluginEventListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class HostEventPublisher implements EventPublisher {
    private static final Logger log = LoggerFactory.getLogger(HostEventPublisher.class);

    /** a registered listener with its listener methods, found once when it is registered */
    private record Registration(Object listener, List<Method> methods) {
    }

    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    @Override
    public void publish(Object event) {
        Objects.requireNonNull(event, "event");
        for (Registration registration : registrations) {
            for (Method method : registration.methods()) {
                if (method.getParameterTypes()[0].isInstance(event)) {
                    invoke(registration.listener(), method, event);
                }
            }
        }
    }

    private static List<Method> listenerMethods(Object listener) {
        List<Method> methods = new ArrayList<>();
        for (Method method : listener.getClass().getMethods()) {
            if ((method.isAnnotationPresent(EventListener.class) || method.isAnnotationPresent(PluginEventListener.class))
                    && method.getParameterCount() == 1) {
                method.setAccessible(true);
                methods.add(method);
            }
        }
        return methods;
    }

    private static void invoke(Object listener, Method method, Object event) {
        try {
            method.invoke(listener, event);
        } catch (InvocationTargetException e) {
            log.error("listener {}.{} failed on {}", listener.getClass().getName(), method.getName(),
                    event.getClass().getSimpleName(), e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void register(Object listener) {
        Objects.requireNonNull(listener, "listener");
        if (registrations.stream().noneMatch(known -> known.listener() == listener)) {
            registrations.add(new Registration(listener, listenerMethods(listener)));
        }
    }

    @Override
    public void unregister(Object listener) {
        // A null listener is silently ignored here, whereas the atlassian-event publisher rejects
        // it with a NullPointerException.
        registrations.removeIf(known -> known.listener() == listener);
    }
}
