// The host's XWork action support: serves the actions of the plugin descriptor's <xwork> modules
// (<package namespace="/ns"><action name="n" class="..." method="m"><result name="r" type="velocity">/view.vm</result>)
// at /ns/n.action, as Confluence runs an action:
//   - the plugin's Spring context builds the action; each setter of a service takes the bean of the property's name,
//     else the only bean of its type (an action that is an InitializingBean gets afterPropertiesSet after them);
//   - request parameters go through the action's setters (converted; a value that does not convert is left out); a
//     nested name such as "a.b" only through a getter a() marked @ParameterSafe (or returning a type so marked);
//   - a page-aware action (PageAware) gets the page or blog post of "pageId" (404 without one); a SpaceAware action
//     the space of "key" or "spaceKey" (404 when required and missing; 403 without view permission when asked);
//   - an action of the /admin namespace only for Confluence administrators, as the host's security filter has it;
//   - isPermitted() false: 401 for an anonymous user, else 403; @ReadOnlyAccessBlocked on the class or the method
//     while the site is read-only: 403;
//   - the method (default execute) runs and the result's view renders with Velocity: $action, $req, $i18n, $htmlUtil
//     and the plugin's <velocity-context-item context-key="..." class="..."> objects; a view the host has itself (such as
//     /pages/viewpage.vm, the host's page view) renders as the host's screen; a result of type="redirect" redirects to
//     its location, each ${property} in it taken from the action;
//   - while the action runs and its view renders, the Struts ActionContext holds the request, the response and the
//     parameters; a page action without "pageId" gets the page of "spaceKey" and "title".
//   - the action sees its request as Confluence hands it to a plugin's action (ActionRequests): wrapped for the
//     plugin, a multipart form read through Struts' multipart request (its fields are the parameters).
package hoststub.http;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.actions.PageAware;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.xwork.ParameterSafe;
import com.opensymphony.xwork2.ActionContext;

import hoststub.Host;
import hoststub.plugin.PluginDescriptor;

import org.apache.struts2.dispatcher.HttpParameters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeansException;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.w3c.dom.Element;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActionServlet extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(ActionServlet.class);

    private final transient Host host;
    /** "/namespace/name.action" -> the action */
    private final transient Map<String, ActionConfig> actions = new LinkedHashMap<>();
    /** marks a result location to redirect to */
    private static final String REDIRECT = "redirect:";
    private static final Pattern PROPERTY = Pattern.compile("\\$\\{([^}]+)}");
    private final transient Map<String, Object> contextItems = new LinkedHashMap<>();
    private final transient Map<String, BiFunction<Object, HttpServletRequest, String>> hostViews = new LinkedHashMap<>();

    public ActionServlet(Host host) {
        this.host = host;
        ClassLoader loader = host.getPluginContext().getClassLoader();
        for (Element module : host.getDescriptor().getModules("xwork")) {
            for (Element pack : PluginDescriptor.children(module, "package")) {
                String namespace = pack.getAttribute("namespace");
                for (Element action : PluginDescriptor.children(pack, "action")) {
                    String path = namespace + "/" + action.getAttribute("name") + ".action";
                    Map<String, String> results = new LinkedHashMap<>();
                    for (Element result : PluginDescriptor.children(action, "result")) {
                        String type = result.getAttribute("type");
                        if (!type.isEmpty() && !"velocity".equals(type) && !"redirect".equals(type)) {
                            throw new IllegalStateException("action " + path + ": result type " + type + " is not supported");
                        }
                        results.put(result.getAttribute("name").isEmpty() ? ConfluenceActionSupport.SUCCESS : result.getAttribute("name"),
                                ("redirect".equals(type) ? REDIRECT : "") + result.getTextContent().trim());
                    }
                    try {
                        actions.put(path, new ActionConfig(Class.forName(action.getAttribute("class"), true, loader),
                                action.getAttribute("method").isEmpty() ? "execute" : action.getAttribute("method"), results));
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException("action " + path + ": no class " + action.getAttribute("class"), e);
                    }
                }
            }
        }
        log.info("actions: {}", actions.keySet());
        AutowireCapableBeanFactory factory = host.getPluginContext().getAutowireCapableBeanFactory();
        for (Element module : host.getDescriptor().getModules("velocity-context-item")) {
            try {
                contextItems.put(module.getAttribute("context-key"), factory.createBean(Class.forName(module.getAttribute("class"), true, loader),
                        AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false));
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new IllegalStateException("cannot enable velocity-context-item " + module.getAttribute("key"), e);
            }
        }
        log.info("velocity context items: {}", contextItems.keySet());
    }

    /** the host's own screen for a view name that actions' results may name */
    public void addHostView(String view, BiFunction<Object, HttpServletRequest, String> screen) {
        hostViews.put(view, screen);
    }

    /** the namespaces of the actions, such as "/pages" */
    public Set<String> getNamespaces() {
        Set<String> namespaces = new LinkedHashSet<>();
        actions.keySet().forEach(path -> namespaces.add(path.substring(0, path.lastIndexOf('/'))));
        return namespaces;
    }

    public boolean serves(HttpServletRequest request) {
        return actions.containsKey(path(request));
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        run(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        run(request, response);
    }

    private void run(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ActionConfig config = actions.get(path(request));
        if (config == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "no action " + path(request));
            return;
        }
        request.setCharacterEncoding("UTF-8");
        request = ActionRequests.wrap(request, host.get(com.atlassian.config.bootstrap.AtlassianBootstrapManager.class)
                .getFilePathProperty("struts.multipart.saveDir"));
        ActionContext.of(new HashMap<>())
                .withParameters(HttpParameters.create(request.getParameterMap()).build())
                .withActionName(path(request).substring(path(request).lastIndexOf('/') + 1).replace(".action", ""))
                .withServletRequest(request)
                .withServletResponse(response)
                .bind();
        ServletContextThreadLocal.setRequest(request);
        try {
            run(config, request, response);
        } finally {
            ActionContext.clear();
            ServletContextThreadLocal.setRequest(null);
        }
    }

    private void run(ActionConfig config, HttpServletRequest request, HttpServletResponse response) throws IOException {
        Object action = build(config.type());
        setParameters(action, request);
        PermissionManager permissionManager = host.get(PermissionManager.class);
        if (action instanceof PageAware) {
            AbstractPage page = null;
            try {
                page = host.getPageManager().getAbstractPage(Long.parseLong(String.valueOf(request.getParameter("pageId")).trim()));
            } catch (NumberFormatException e) {
                // no page
            }
            if (page == null && request.getParameter("pageId") == null && request.getParameter("spaceKey") != null && request.getParameter("title") != null) {
                page = host.getPageManager().getPage(request.getParameter("spaceKey").trim(), request.getParameter("title").trim());
            }
            if (page == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "no page " + request.getParameter("pageId"));
                return;
            }
            ((PageAware) action).setPage(page);
        }
        if (action instanceof SpaceAware) {
            SpaceAware spaceAware = (SpaceAware) action;
            if (spaceAware.getSpace() == null) {
                String key = request.getParameter("key") != null ? request.getParameter("key") : request.getParameter("spaceKey");
                spaceAware.setSpace(key == null ? null : host.getSpaceManager().getSpace(key.trim()));
            }
            Space space = spaceAware.getSpace();
            if (space == null && spaceAware.isSpaceRequired()) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "no space " + request.getParameter("key"));
                return;
            }
            if (space != null && spaceAware.isViewPermissionRequired()
                    && !permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, space)) {
                refuse(response, "you may not view space " + space.getKey());
                return;
            }
        }
        if (path(request).startsWith("/admin/") && !permissionManager.isConfluenceAdministrator(AuthenticatedUserThreadLocal.get())) {
            refuse(response, "only administrators may use " + path(request));
            return;
        }
        if (action instanceof ConfluenceActionSupport && !((ConfluenceActionSupport) action).isPermitted()) {
            refuse(response, "you may not use " + path(request));
            return;
        }
        Method method;
        try {
            method = config.type().getMethod(config.method());
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("action " + path(request) + " has no method " + config.method(), e);
        }
        if ((config.type().isAnnotationPresent(ReadOnlyAccessBlocked.class) || method.isAnnotationPresent(ReadOnlyAccessBlocked.class))
                && host.get(AccessModeService.class).isReadOnlyAccessModeEnabled()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "the site is read-only");
            return;
        }
        String result;
        try {
            result = String.valueOf(method.invoke(action));
        } catch (InvocationTargetException e) {
            log.error("action {} failed", path(request), e.getCause());
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e.getCause()));
            return;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        String view = config.results().get(result);
        if (view == null) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "action " + path(request) + ": no result " + result);
            return;
        }
        if (view.startsWith(REDIRECT)) {
            response.sendRedirect(request.getContextPath() + expand(view.substring(REDIRECT.length()), action));
            return;
        }
        response.setContentType("text/html;charset=UTF-8");
        if (hostViews.containsKey(view)) {
            response.getWriter().print(hostViews.get(view).apply(action, request));
            return;
        }
        Map<String, Object> context = new LinkedHashMap<>(contextItems);
        context.put("action", action);
        context.put("req", request);
        context.put("i18n", host.get(I18nResolver.class));
        context.put("htmlUtil", new com.atlassian.confluence.util.HtmlUtil());
        response.getWriter().print(VelocityUtils.getRenderedTemplate(view, context));
    }

    /** the action built by the plugin's Spring context, its services set by setter: the bean of the name, else of the type */
    private Object build(Class<?> type) {
        ApplicationContext beans = host.getPluginContext();
        AutowireCapableBeanFactory factory = beans.getAutowireCapableBeanFactory();
        boolean initializing = InitializingBean.class.isAssignableFrom(type);
        Object action = initializing ? factory.autowire(type, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false) : factory.createBean(type);
        if (initializing) {
            factory.autowireBean(action);
        }
        for (PropertyDescriptor property : BeanUtils.getPropertyDescriptors(type)) {
            Method setter = property.getWriteMethod();
            if (setter == null || BeanUtils.isSimpleProperty(property.getPropertyType())) {
                continue;
            }
            Object service = beans.containsBean(property.getName()) && beans.isTypeMatch(property.getName(), property.getPropertyType())
                    ? beans.getBean(property.getName())
                    : beans.getBeanProvider(property.getPropertyType()).getIfUnique();
            if (service != null) {
                try {
                    setter.invoke(action, service);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot set " + property.getName() + " of " + type.getName(), e);
                }
            }
        }
        return initializing ? factory.initializeBean(action, type.getName()) : action;
    }

    /** the location with each ${property} replaced by the action's property of that (nested) name */
    private static String expand(String location, Object action) {
        BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(action);
        Matcher property = PROPERTY.matcher(location);
        StringBuilder result = new StringBuilder();
        while (property.find()) {
            property.appendReplacement(result, Matcher.quoteReplacement(String.valueOf(wrapper.getPropertyValue(property.group(1).trim()))));
        }
        property.appendTail(result);
        return result.toString();
    }

    private static void setParameters(Object action, HttpServletRequest request) {
        BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(action);
        for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
            String name = parameter.getKey();
            int nested = indexOfNesting(name);
            if (nested >= 0 && !isParameterSafe(action.getClass(), name.substring(0, nested))) {
                log.debug("parameter {} not set: {} is not @ParameterSafe", name, name.substring(0, nested));
                continue;
            }
            String[] values = parameter.getValue();
            try {
                if (wrapper.isWritableProperty(name)) {
                    wrapper.setPropertyValue(name, values.length == 1 ? values[0] : values);
                }
            } catch (BeansException e) {
                log.debug("parameter {} not set: {}", name, e.getMessage());
            }
        }
    }

    private static int indexOfNesting(String name) {
        int dot = name.indexOf('.');
        int bracket = name.indexOf('[');
        return dot < 0 ? bracket : bracket < 0 ? dot : Math.min(dot, bracket);
    }

    private static boolean isParameterSafe(Class<?> type, String property) {
        PropertyDescriptor descriptor = BeanUtils.getPropertyDescriptor(type, property);
        return descriptor != null && descriptor.getReadMethod() != null
                && (descriptor.getReadMethod().isAnnotationPresent(ParameterSafe.class)
                || descriptor.getPropertyType().isAnnotationPresent(ParameterSafe.class));
    }

    private static void refuse(HttpServletResponse response, String message) throws IOException {
        if (AuthenticatedUserThreadLocal.get() == null) {
            BasicAuthFilter.refuse(response);
        } else {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, message);
        }
    }

    private static String path(HttpServletRequest request) {
        return request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
    }

    private record ActionConfig(Class<?> type, String method, Map<String, String> results) {
    }
}
