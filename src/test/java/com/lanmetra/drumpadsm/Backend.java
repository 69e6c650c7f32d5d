/*
 * Starts the backend program from its Java source in a separate JVM and blocks until it prints its
 * ready line. After that, tests can make network calls to it. Its output is echoed to standard
 * output throughout. recordPurchase sends control calls over HTTP, and close stops the process,
 * which suits try-with-resources.
 */
package com.lanmetra.drumpadsm;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Runs the backend stand-in (stubs/backend) in its own JVM for the tests and the start; the JVM
 * properties of the build's backend setting point the app's hosts at it.
 */
public final class Backend implements AutoCloseable {

    private final Process process;

    private Backend(Process process) {
        this.process = process;
    }

    public static Backend start() throws IOException {
        // Only the Gson jar from this JVM's class path is passed on; if several entries contain
        // gson, the last one is used.
        String gson = "";
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (entry.contains("gson")) gson = entry;
        }
        // The java launcher runs a single .java source file directly by compiling it in memory, so
        // the backend needs no separate build step.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", gson,
                "-Dbackend.keystore=target/backend.p12",
                "stubs/backend/com/lanmetra/backend/BackendStandIn.java")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        for (String line; (line = out.readLine()) != null; ) {
            if (line.startsWith("backend ready")) {
                // After the ready line, the rest of the output is drained on a daemon thread. This
                // keeps a full pipe from blocking the backend and keeps the thread from holding
                // the JVM open.
                Thread drain = new Thread(() -> out.lines().forEach(System.out::println));
                drain.setDaemon(true);
                drain.start();
                return new Backend(process);
            }
            System.out.println(line);
        }
        // Reached when the output ends before the ready line, for example when the process exits
        // on an error.
        throw new IOException("the backend stand-in did not start");
    }

    /** A test's own purchase: records a bought preset for a user. */
    public void recordPurchase(String userHash, String presetName) throws IOException {
        // Only spaces are encoded; for example, the name Night Drive is sent as Night%20Drive.
        control("bought?hash=" + userHash + "&name=" + presetName.replace(" ", "%20"));
    }

    private void control(String call) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://api.service.example/_control/" + call).openConnection();
        if (connection.getResponseCode() != 200) throw new IOException("control call failed: " + call);
        connection.disconnect();
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
