/*
 * Test helpers shared by the test classes. startToolkit starts the JavaFX toolkit at most once per
 * JVM; the synchronized flag is needed because Platform.startup throws when called a second time.
 * write creates any missing parent directories and writes the lines as a text file.
 */
package com.interactivemesh.jfx;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.application.Platform;

/**
 * Starts the JavaFX toolkit once (headless, on Monocle) and writes small text files for tests.
 */
public final class TestFiles {

    private static boolean isStarted = false;

    private TestFiles() {
    }

    public static synchronized void startToolkit() {
        if (!isStarted) {
            Platform.startup(() -> { });
            isStarted = true;
        }
    }

    public static File write(final Path dir, final String name, final String... lines) throws IOException {
        final Path path = dir.resolve(name);
        Files.createDirectories(path.getParent());
        // Each line ends in '\n', including the last, and the text is encoded as ISO-8859-1, so
        // each character becomes one byte.
        Files.write(path, String.join("\n", lines).concat("\n").getBytes(StandardCharsets.ISO_8859_1));
        return path.toFile();
    }
}
