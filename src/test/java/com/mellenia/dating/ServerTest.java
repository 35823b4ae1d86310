package com.mellenia.dating;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubserver.StubServer;

/**
 * A test class that runs the app against the stand-in server, started once for the class. A
 * class that needs another seed declares its own startServer, which JUnit then runs instead.
 */
public abstract class ServerTest {

    /**
     * This is static, so each test class gets its own server, which is stopped after its last
     * test.
     */
    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppDriver.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }
}
