package de.tordalor.core.config;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the cloud's core library: reads a JSON file into the given type.
 */
public final class JsonConfiguration {

    private static final Gson GSON = new Gson();

    private JsonConfiguration() {
    }

    /**
     * The parsed file, or null when there is none.
     */
    public static <T> T load(Path path, Class<T> type) {
        if (!Files.exists(path)) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(path)) {
            return GSON.fromJson(reader, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
