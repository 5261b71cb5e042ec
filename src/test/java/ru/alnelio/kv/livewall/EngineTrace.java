package ru.alnelio.kv.livewall;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads what reached the engine: the trace that the engine library appends to the file named by
 * TENGINE_TRACE, one line a call, from a mark on.
 */
public class EngineTrace {
    private static final Path FILE = Paths.get(System.getenv("TENGINE_TRACE"));

    private final int start = read().size();

    private static List<String> read() {
        try {
            return Files.exists(FILE) ? Files.readAllLines(FILE, StandardCharsets.UTF_8)
                    : Collections.<String>emptyList();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The lines since this trace was made that begin with the call and its first words, such as
     * "init id=0", each without them.
     */
    public List<String> lines(String call) {
        String prefix = "tengine: " + call;
        List<String> result = new ArrayList<String>();
        List<String> all = read();
        for (String line : all.subList(Math.min(start, all.size()), all.size())) {
            if (line.equals(prefix) || line.startsWith(prefix + " ")) {
                result.add(line.substring(prefix.length()).trim());
            }
        }
        return result;
    }

    /** Waits up to five seconds for a line of the call, and gives the calls' lines then. */
    public List<String> await(String call) {
        return await(call, 1);
    }

    /** Waits up to five seconds for count lines of the call, and gives the calls' lines then. */
    public List<String> await(String call, int count) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            List<String> lines = lines(call);
            if (lines.size() >= count) {
                return lines;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("The engine got fewer than " + count + " " + call);
        return null;
    }

    /** The instance id of the engine created last since this trace was made. */
    public int createdInstance() {
        List<String> all = read();
        for (int i = all.size() - 1; i >= start; i--) {
            if (all.get(i).startsWith("tengine: create id=")) {
                return Integer.parseInt(all.get(i).substring("tengine: create id=".length()));
            }
        }
        fail("No engine was created");
        return -1;
    }
}
