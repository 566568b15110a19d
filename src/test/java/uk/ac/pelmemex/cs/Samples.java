package uk.ac.pelmemex.cs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.tools.ToolProvider;

/**
 * Compiles the sample submissions in src/test/resources/samples and runs programs in a child JVM,
 * as a user runs the testers.
 */
public final class Samples {

    private Samples() {
    }

    /**
     * Compiles samples/{@code sample} into a new temporary folder. Each edit is a triple of file
     * name, text and replacement, applied to the sources first.
     */
    public static Path compile(String sample, String... edits) throws IOException {
        Path dir = Files.createTempDirectory(sample);
        List<String> args = new ArrayList<>(Arrays.asList("-d", dir.toString()));
        try (DirectoryStream<Path> sources = Files.newDirectoryStream(Paths.get("src/test/resources/samples", sample), "*.java")) {
            for (Path source : sources) {
                String text = new String(Files.readAllBytes(source), UTF_8);
                for (int i = 0; i < edits.length; i += 3) {
                    if (source.getFileName().toString().equals(edits[i])) {
                        assertTrue(text.contains(edits[i + 1]), edits[i + 1]);
                        text = text.replace(edits[i + 1], edits[i + 2]);
                    }
                }
                Path copy = dir.resolve(source.getFileName());
                Files.write(copy, text.getBytes(UTF_8));
                args.add(copy.toString());
            }
        }
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        return dir;
    }

    /** Starts java with the test class path in {@code dir} and returns all it printed. */
    public static String run(Path dir, String... command) throws IOException, InterruptedException {
        Process process = start(dir, command);
        process.getOutputStream().close();
        String output = read(process.getInputStream());
        assertTrue(process.waitFor(1, TimeUnit.MINUTES));
        return output;
    }

    /** Starts java with the test class path in {@code dir}, standard error merged into standard out. */
    public static Process start(Path dir, String... command) throws IOException {
        List<String> java = new ArrayList<>(Arrays.asList("java", "-cp", System.getProperty("java.class.path")));
        java.addAll(Arrays.asList(command));
        return new ProcessBuilder(java).directory(dir.toFile()).redirectErrorStream(true).start();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), UTF_8);
    }

    /** How many times {@code text} occurs in {@code output}. */
    public static int count(String output, String text) {
        return output.split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }
}
