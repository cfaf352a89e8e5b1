package de.tordalor.stubs.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in: the standard-input console that both stand-in proxy hosts share, one command a line.
 * {@code join <name> [permission,…]}, {@code quit <name>}, {@code ping}, {@code as <name> <command line>},
 * {@code tab <command line>}, {@code end}; anything else is a console command.
 */
public abstract class HostConsole {

    public static final String CONSOLE = "CONSOLE";

    protected abstract void join(String name, Set<String> permissions);

    protected abstract void quit(String name);

    protected abstract void ping();

    protected abstract void as(String name, String commandLine);

    /** The suggestions for the last word of the line, typed on the console. */
    protected abstract List<String> tab(String commandLine);

    protected abstract void end();

    protected abstract void command(String commandLine);

    public void run() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split(" ", 3);
            try {
                switch (words[0]) {
                    case "" -> { }
                    case "join" -> join(words[1], words.length > 2 ? Set.of(words[2].split(",")) : Set.of());
                    case "quit" -> quit(words[1]);
                    case "ping" -> ping();
                    case "as" -> as(words[1], words[2]);
                    case "tab" -> print("suggestions: " + String.join(", ", tab(line.trim().substring(3).trim())));
                    case "end" -> end();
                    default -> command(line.trim());
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /** Gives the plugins' last writes a moment, and ends the JVM. */
    public static void exit() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException ignored) {
            // ending anyway
        }
        System.exit(0);
    }

    /** Offline-mode UUID, as a proxy without authentication gives it. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** What a player or the console receives: {@code [name] text}. */
    public static synchronized void print(String name, String text) {
        System.out.println("[" + name + "] " + text);
    }

    public static synchronized void print(String line) {
        System.out.println(line);
    }
}
