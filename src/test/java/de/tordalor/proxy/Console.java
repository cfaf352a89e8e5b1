package de.tordalor.proxy;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * A stand-in program (a proxy host or the wrapper) in a JVM of its own, driven through its
 * console. The plugin's classes are left off its class path: the host loads them from the jar.
 */
final class Console implements AutoCloseable {

    private static final long WAIT_MILLIS = 20_000;
    private final Process process;
    private final PrintWriter input;
    private final List<String> lines = new ArrayList<>();
    private int awaited;

    Console(Path folder, String mainClass, String... args) throws IOException {
        String pluginBuild = CloudTestBase.PLUGINS.toString();
        String classPath = Arrays.stream(System.getProperty("java.class.path").split(java.io.File.pathSeparator))
                .filter(entry -> !Path.of(entry).toAbsolutePath().startsWith(pluginBuild))
                .collect(Collectors.joining(java.io.File.pathSeparator));
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classPath, mainClass));
        command.addAll(List.of(args));
        process = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).start();
        input = new PrintWriter(process.outputWriter(), true);
        Thread reader = new Thread(() -> {
            try {
                process.inputReader().lines().forEach(line -> {
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                });
            } catch (UncheckedIOException closed) {
                // the program was ended
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    void send(String line) {
        input.println(line);
    }

    /**
     * Waits for the next line, after the last one awaited, that holds the text, and returns it.
     */
    String await(String text) {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        synchronized (lines) {
            while (true) {
                for (; awaited < lines.size(); awaited++) {
                    if (lines.get(awaited).contains(text)) {
                        return lines.get(awaited++);
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    fail("No line with '" + text + "' in:\n" + String.join("\n", lines));
                }
                try {
                    lines.wait(left);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * Whether any line so far holds the text.
     */
    boolean printed(String text) {
        synchronized (lines) {
            return lines.stream().anyMatch(line -> line.contains(text));
        }
    }

    boolean exits() throws InterruptedException {
        return process.waitFor(WAIT_MILLIS, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }
}
