// Stand-in for the host's OSGi framework as the plugin sees it. No framework runs here, so FrameworkUtil.getBundle
// asks this helper (registered in META-INF/services): the plugin's classes get one bundle whose context offers the
// host's services, the other plugins' among them, by class name, as ServiceTracker and getServiceReference call it.
// No service events are ever sent: the host's services are all in place before the plugin starts.
package hoststub.plugin;

import hoststub.Host;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.springframework.beans.factory.ListableBeanFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Optional;

public class HostBundle implements FrameworkUtilHelper {
    private static ListableBeanFactory hostServices;
    private static final Bundle BUNDLE = proxy(Bundle.class, (method, args) ->
            "getBundleContext".equals(method.getName()) ? proxy(BundleContext.class, HostBundle::context) : unsupported(method));

    /** Offers the host's services (the host container, by type) to the plugin's bundle context. */
    public static void serve(ListableBeanFactory services) {
        hostServices = services;
    }

    @Override
    public Optional<Bundle> getBundle(Class<?> classFromBundle) {
        return Arrays.stream(Host.PLUGIN_PACKAGES).anyMatch(prefix -> classFromBundle.getName().startsWith(prefix + "."))
                ? Optional.of(BUNDLE) : Optional.empty();
    }

    private static Object context(Method method, Object[] args) throws Exception {
        switch (method.getName()) {
            case "createFilter":
                return FrameworkUtil.createFilter((String) args[0]);
            case "addServiceListener":
            case "removeServiceListener":
                return null;
            case "getServiceReference":
                return reference(args[0] instanceof Class ? ((Class<?>) args[0]).getName() : (String) args[0]);
            case "getServiceReferences":
                if (args[1] != null) {
                    return unsupported(method);
                }
                ServiceReference<?> reference = reference((String) args[0]);
                return reference == null ? null : new ServiceReference<?>[] {reference};
            case "getService":
                return hostServices.getBean((String) ((ServiceReference<?>) args[0]).getProperty(Constants.SERVICE_PID));
            case "ungetService":
                return false;
            default:
                return unsupported(method);
        }
    }

    /** The reference to the host's service of the class, null when the host has none. */
    private static ServiceReference<?> reference(String className) {
        String[] names;
        try {
            names = hostServices == null ? new String[0]
                    : hostServices.getBeanNamesForType(Class.forName(className, false, HostBundle.class.getClassLoader()));
        } catch (ClassNotFoundException e) {
            return null;
        }
        if (names.length == 0) {
            return null;
        }
        return proxy(ServiceReference.class, (method, args) -> {
            switch (method.getName()) {
                case "getProperty":
                    return Constants.OBJECTCLASS.equals(args[0]) ? new String[] {className}
                            : Constants.SERVICE_PID.equals(args[0]) ? names[0] : null;
                case "getBundle":
                    return BUNDLE;
                case "isAssignableTo":
                    return true;
                default:
                    return unsupported(method);
            }
        });
    }

    private interface Handler {
        Object invoke(Method method, Object[] args) throws Exception;
    }

    /** An object of the interface answering the handler; equal only to itself. */
    private static <T> T proxy(Class<T> type, Handler handler) {
        InvocationHandler invocationHandler = (proxy, method, args) -> {
            switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return type.getSimpleName() + "@host";
                default:
                    return handler.invoke(method, args);
            }
        };
        return type.cast(Proxy.newProxyInstance(HostBundle.class.getClassLoader(), new Class<?>[] {type}, invocationHandler));
    }

    private static Object unsupported(Method method) {
        throw new UnsupportedOperationException("the host's OSGi stand-in has no " + method.getName());
    }
}
