/*
 * With no arguments, logs one line of each SLF4J call form through whichever provider SLF4J binds.
 * With a folder argument, takes the last entry of that folder in name order as the run and prints
 * every published line of it as time, thread and rendered text.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.daltatra.logs.internal.store.StoreReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

/**
 * Without arguments it logs a few lines through plain SLF4J; given a process's recordings folder,
 * it prints each line of the newest run in it.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            Logger log = LoggerFactory.getLogger("example.Orders");
            log.info("service started");
            log.info("order {} took {} ms", 1042L, 12.5);
            // Two placeholders and three trailing arguments: the exception is the last one, so
            // SLF4J treats it as the throwable rather than a value.
            log.warn("retrying {} for {}", "payment", "ann", new IllegalStateException("timed out"));
            log.error(MarkerFactory.getMarker("AUDIT"), "refused {} {} {}", "order", 7, true);
            log.atDebug().addKeyValue("cart", 3).log("fluent {}", "call");
            return;
        }
        Path run;
        try (Stream<Path> runs = Files.list(Paths.get(args[0]))) {
            // Keeps the last path in sorted order; orElseThrow fails with NoSuchElementException
            // when the folder is empty.
            run = runs.sorted().reduce((first, second) -> second).orElseThrow();
        }
        try (StoreReader reader = new StoreReader(run)) {
            StoreReader.Line line = new StoreReader.Line();
            for (long sequence = 0; sequence < reader.publishedLines(); sequence++) {
                reader.readLine(sequence, line);
                // line.time is taken as nanoseconds from the epoch.
                System.out.println(java.time.Instant.ofEpochSecond(0, line.time) + " [" + line.threadName + "] "
                        + line.render());
            }
        }
    }
}
