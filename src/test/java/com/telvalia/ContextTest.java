/*
 * Base for the integration tests: it runs them in the program's Spring context and gives them
 * helpers. logic writes script files where the tests expect LogicServer to read them. sql runs
 * setup statements through the real SqlServer. Listener stands in for a remote HTTP endpoint whose
 * address a test hands to the code under test.
 */
package com.telvalia;

import com.sun.net.httpserver.HttpServer;
import com.telvalia.sql.SqlServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.ToIntFunction;

import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Runs a test inside the program's own Spring XML, against the test database and Redis.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public abstract class ContextTest {

    @Autowired
    protected SqlServer sqlServer;

    /** Writes NAME.js into the logic folder the program reads. */
    protected static void logic(String name, String script) throws Exception {
        // Reads the logic.dir system property, so it must be set when the tests run; an existing
        // file of the same name is overwritten.
        Path dir = Paths.get(System.getProperty("logic.dir"));
        Files.createDirectories(dir);
        Files.write(dir.resolve(name + ".js"), script.getBytes(StandardCharsets.UTF_8));
    }

    protected void sql(String... statements) throws Exception {
        for (String statement : statements) {
            // With no test-level transaction, each statement runs in its own transaction and is
            // committed before the next one runs.
            sqlServer.run(statement);
        }
    }

    /** An HTTP listener on this machine that records each request body and answers with the given status. */
    protected static class Listener implements AutoCloseable {
        /**
         * The handler runs on the server's threads while the test reads the list, so a thread-safe
         * list holds the bodies in arrival order.
         */
        public final List<String> bodies = new CopyOnWriteArrayList<>();
        private final HttpServer server;

        public Listener(ToIntFunction<String> status, String answer) throws Exception {
            // Port 0 lets the system pick a free port; url() reads the port that was actually
            // bound.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String body;
                try (InputStream in = exchange.getRequestBody()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                bodies.add(body);
                byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                // The status is chosen per request from its body, which lets one listener fail
                // some uploads and accept others.
                exchange.sendResponseHeaders(status.applyAsInt(body), bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
        }

        public String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }

        @Override
        public void close() {
            // A delay of 0 stops the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }
}
