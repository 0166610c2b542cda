/*
 * Helpers the tests share: one starts a main class in a child JVM built from this JVM's class
 * path, and two find the last run folder and render its lines through StoreReader, the same way
 * the example program reads a run.
 */
package org.daltatra.logs.internal;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.daltatra.logs.internal.store.StoreReader;

/** What the tests share: a child JVM, and the runs they read back. */
public final class TestRuns {

    private TestRuns() {
    }

    /** Runs a test's main class in a JVM of its own, on this class path less the entries dropped, and returns what it printed. */
    public static String child(Class<?> main, Predicate<String> keep, String extra, Map<String, String> environment,
            String... arguments) throws Exception {
        List<String> entries = new ArrayList<>();
        // Each entry the predicate rejects is left out, so a test can run the child without chosen
        // jars.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (keep.test(entry)) {
                entries.add(entry);
            }
        }
        if (extra != null) {
            // The extra entry goes last, after every kept entry.
            entries.add(extra);
        }
        List<String> command = new ArrayList<>(List.of(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", String.join(File.pathSeparator, entries), main.getName()));
        command.addAll(List.of(arguments));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // Dropping the parent's PROCESS_NAME first means the child has one only when the given
        // environment sets it; putAll runs after, so the map wins.
        builder.environment().remove("PROCESS_NAME");
        builder.environment().putAll(environment);
        Process process = builder.start();
        // Reading to end of stream blocks until the child closes its output, which also keeps a
        // full pipe from stalling it; stderr is merged in, so both show up here.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The 60-second wait starts only after output has ended.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("the child JVM did not end:\n" + output);
        }
        return output;
    }

    /** The newest run under a process's recordings folder. */
    public static Path newestRun(Path recordings) throws Exception {
        try (var runs = java.nio.file.Files.list(recordings)) {
            return runs.sorted().reduce((first, second) -> second).orElseThrow();
        }
    }

    /** Every line of a run, rendered. */
    public static List<String> rendered(Path run) {
        List<String> lines = new ArrayList<>();
        try (StoreReader reader = new StoreReader(run)) {
            StoreReader.Line line = new StoreReader.Line();
            for (long sequence = 0; sequence < reader.publishedLines(); sequence++) {
                reader.readLine(sequence, line);
                lines.add(line.render());
            }
        }
        return lines;
    }
}
