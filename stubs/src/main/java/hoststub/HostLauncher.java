// The host launcher: creates the host, loads the seed, starts the plugin and serves HTTP on localhost with Jetty:
// the plugin's REST modules (/rest/<path>/<version>), the host's page actions (/pages/*.action) and the plugin's
// XWork actions (/<namespace>/<name>.action; under /pages a plugin action takes the place of the host's one of the
// same name, as the plugin's page view does), the simple-display paths (/display/...) and the page exports. Users
// sign in with HTTP basic, the user's name being the password.
package hoststub;

import com.atlassian.confluence.user.UserAccessor;

import hoststub.http.ActionServlet;
import hoststub.http.BasicAuthFilter;
import hoststub.http.PagesServlet;
import hoststub.http.RestModule;
import hoststub.plugin.WebItemModules;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.servlet.DispatcherType;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Starts and stops the stub host's HTTP front end. start opens the connector first, so that with
 * port 0 the chosen port is known and goes into the host's base URL. It then applies the seed,
 * runs the caller's hook, starts the plugin, and only after that builds the servlet context,
 * because the REST servlets use the plugin's bean factory. Any exception or error on that path
 * stops the server, closes the connector, stops the host if one was created, and is rethrown. main
 * accepts only --port and --seed followed by a value and exits with status 2 on anything else; it
 * then blocks on the server, with a shutdown hook calling stop, which stops the host even when
 * stopping the server fails.
 */
public final class HostLauncher {
    private static final Logger log = LoggerFactory.getLogger(HostLauncher.class);
    public static final int DEFAULT_PORT = 8090;
    private static final String USAGE = "usage: HostLauncher [--port N (default 8090, 0: any free port)] [--seed FILE (default: the "
            + Seed.DEFAULT + " resource)]";

    private final Host host;
    private final Server server;
    private final ServerConnector connector;

    private HostLauncher(Host host, Server server, ServerConnector connector) {
        this.host = host;
        this.server = server;
        this.connector = connector;
    }

    public static void main(String[] args) throws Exception {
        int port = DEFAULT_PORT;
        Path seed = null;
        for (int i = 0; i < args.length; i++) {
            if ("--port".equals(args[i]) && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if ("--seed".equals(args[i]) && i + 1 < args.length) {
                seed = Path.of(args[++i]);
            } else {
                System.err.println(USAGE);
                System.exit(2);
            }
        }
        HostLauncher launcher = start(port, seed, host -> { });
        Runtime.getRuntime().addShutdownHook(new Thread(launcher::stop));
        launcher.server.join();
    }

    /**
     * Starts the host on localhost.
     *
     * @param port              the port, 0 for any free one
     * @param seed              the seed file, null for the default seed
     * @param beforePluginStart called with the seeded host before the plugin starts, e.g. to register a service
     */
    public static HostLauncher start(int port, Path seed, Consumer<Host> beforePluginStart) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);
        connector.open();
        Host host = null;
        try {
            host = new Host("http://localhost:" + connector.getLocalPort());
            Seed content = Seed.read(seed);
            content.applyTo(host);
            log.info("seed {}: {} users, {} groups, {} spaces, {} pages", seed == null ? Seed.DEFAULT : seed, content.users().size(),
                    content.groups().size(), content.spaces().size(), content.pages().size());
            beforePluginStart.accept(host);
            host.startPlugin();
            server.setHandler(handler(host));
            server.start();
            log.info("host serving {} (sign in with a seeded user's name as the password)", host.getBaseUrl());
            return new HostLauncher(host, server, connector);
        } catch (Exception | Error e) {
            try {
                server.stop();
            } catch (Exception stopFailure) {
                e.addSuppressed(stopFailure);
            }
            connector.close();
            if (host != null) {
                host.stop();
            }
            throw e;
        }
    }

    private static ServletContextHandler handler(Host host) {
        ServletContextHandler context = new ServletContextHandler();
        context.addFilter(new FilterHolder(new BasicAuthFilter(host.get(UserAccessor.class))), "/*", EnumSet.of(DispatcherType.REQUEST));
        hoststub.http.ServletFilterModules.register(host, context);
        ActionServlet actions = new ActionServlet(host);
        context.addServlet(new ServletHolder(new PagesServlet(host, actions, new WebItemModules(host))), "/pages/*");
        context.addServlet(new ServletHolder(new hoststub.http.DisplayServlet(host)), "/display/*");
        context.addServlet(new ServletHolder(new hoststub.http.ExportServlet(host, "pdf")), "/spaces/flyingpdf/pdfpageexport.action");
        context.addServlet(new ServletHolder(new hoststub.http.ExportServlet(host, "word")), "/exportword");
        context.addServlet(new ServletHolder(new hoststub.http.DownloadServlet((hoststub.content.HostDownloadResourceManager)
                host.get(com.atlassian.confluence.importexport.resource.WritableDownloadResourceManager.class))), "/download/temp/*");
        // the files that stand in for other servers, at the paths not served otherwise
        context.addServlet(new ServletHolder(new hoststub.http.StaticServlet()), "/");
        ServletHolder actionHolder = new ServletHolder(actions);
        actions.getNamespaces().stream().filter(namespace -> !"/pages".equals(namespace))
                .forEach(namespace -> context.addServlet(actionHolder, namespace + "/*"));
        log.info("host actions: POST /pages/createpage.action (or docreatepage.action), /pages/editpage.action (or doeditpage.action), "
                + "/pages/labels.action, /pages/removehistoricalversion.action; GET /pages/viewpage.action, /display/..., "
                + "/spaces/flyingpdf/pdfpageexport.action and /exportword (the HTML of the export)");
        for (RestModule module : RestModule.read(host.getDescriptor(), Host.class.getClassLoader())) {
            if (module.getResources().isEmpty()) {
                log.info("REST module {} at {}: no resource classes compiled in {}, not served", module.getKey(), module.getPath(),
                        module.getPackages());
                continue;
            }
            context.addServlet(new ServletHolder(module.servlet(host.getPluginContext().getAutowireCapableBeanFactory())), module.getPath() + "/*");
            log.info("REST module {} at {}: {} resource classes {}", module.getKey(), module.getPath(), module.getResources().size(),
                    module.getResources().stream().map(Class::getName).collect(Collectors.joining(", ")));
        }
        return context;
    }

    public Host getHost() {
        return host;
    }

    public int getPort() {
        return connector.getLocalPort();
    }

    public void stop() {
        try {
            server.stop();
        } catch (Exception e) {
            log.warn("stopping the HTTP server failed", e);
        } finally {
            host.stop();
        }
    }
}
