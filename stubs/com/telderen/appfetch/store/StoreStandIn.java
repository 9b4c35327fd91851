// Stand-in for the app store's web pages, on loopback: it serves /store/apps/details?id=PKG from
// store-catalogue.txt (package=CATEGORY). A listed package's page carries the category link that
// UserApplications.categoriseApp reads; any other package gets a 404 page titled Not Found.
// start() points the app's store.url setting at it.
package com.telderen.appfetch.store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class StoreStandIn {

    private final HttpServer mServer;

    private StoreStandIn(HttpServer server) {
        mServer = server;
    }

    public static StoreStandIn start() throws IOException {
        final Properties catalogue = new Properties();
        try (InputStream in = StoreStandIn.class.getResourceAsStream("/store-catalogue.txt")) {
            catalogue.load(in);
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/store/apps/details", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getQuery();
                // Only a query that begins with id= is read, and everything after it, later
                // parameters included, is taken as the package. The real store page reads id among
                // any other parameters.
                String pkg = query != null && query.startsWith("id=") ? query.substring(3) : "";
                String category = catalogue.getProperty(pkg);
                String page = category == null
                        ? "<!DOCTYPE html><html lang=\"en\"><head><title>Not Found</title></head><body>"
                        + "<div id=\"error-section\">The requested URL was not found on this server.</div></body></html>"
                        : "<!DOCTYPE html><html lang=\"en\"><head><title>" + pkg + "</title></head><body>"
                        + "<a class=\"document-subtitle category\" href=\"/store/apps/category/" + category + "\">"
                        + category + "</a></body></html>";
                byte[] body = page.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(category == null ? 404 : 200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        System.setProperty("store.url", "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort());
        return new StoreStandIn(server);
    }

    public void stop() {
        mServer.stop(0);
    }
}
