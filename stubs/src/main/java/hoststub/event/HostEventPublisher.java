// Stand-in for atlassian-event's publisher: calls, synchronously, each registered listener's public
// @EventListener (or @PluginEventListener) methods whose single parameter type fits the event. A failing listener is logged; the others
// still run.
package hoststub.event;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.PluginEventListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class HostEventPublisher implements EventPublisher {
    private static final Logger log = LoggerFactory.getLogger(HostEventPublisher.class);

    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void publish(Object event) {
        Objects.requireNonNull(event, "event");
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if ((method.isAnnotationPresent(EventListener.class) || method.isAnnotationPresent(PluginEventListener.class)) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    invoke(listener, method, event);
                }
            }
        }
    }

    private static void invoke(Object listener, Method method, Object event) {
        try {
            method.setAccessible(true);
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
        if (listeners.stream().noneMatch(known -> known == listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void unregister(Object listener) {
        listeners.removeIf(known -> known == listener);
    }
}
