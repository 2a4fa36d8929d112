package net.renlabex.mobile;

import java.io.IOException;
import java.net.BindException;

import stubserver.StubServer;

/** Starts the replacement server once, on the port the proxy setting names (pom.xml, server.port). */
public final class TestServer {

    /** The in-process server, when this run started it. */
    static StubServer server;

    private TestServer() {
    }

    public static synchronized void ensureStarted() {
        if (server != null) return;
        try {
            server = StubServer.start(Integer.parseInt(System.getProperty("http.proxyPort", "8089")));
        } catch (BindException e) {
            // one is already running there (the README's server command)
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
