/*
 * Stand-in for the outside world the app talks to: the feed sites (sample RSS 2.0, Atom and RDF
 * feeds, and the audio a podcast item encloses) and the forum's XML-RPC endpoint. Started by the
 * README's command, or in-process by the tests.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public class StandInServer {
    private final HttpServer http;

    private StandInServer(HttpServer http) {
        this.http = http;
    }

    /**
     * Serves on 127.0.0.1 at the port given, or at a free one for 0.
     */
    public static StandInServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        StandInServer server = new StandInServer(http);
        http.createContext("/feeds/", new FeedSite());
        http.createContext("/media/", new FeedSite());
        http.createContext("/forum/xmlrpc", new ForumEndpoint());
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return server;
    }

    /**
     * What the app's recipes.server setting names to reach this server.
     */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server at " + server.baseUrl());
    }
}
