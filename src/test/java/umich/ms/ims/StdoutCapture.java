/*
 * Swaps System.out and System.err for in-memory UTF-8 streams around one call and returns both
 * captured texts.
 */
package umich.ms.ims;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs an entry point and returns what it printed to standard output and standard error.
 */
public class StdoutCapture {
    public interface Main {
        void run() throws Exception;
    }

    public final String out;
    public final String err;

    private StdoutCapture(String out, String err) {
        this.out = out;
        this.err = err;
    }

    public static StdoutCapture of(Main main) throws Exception {
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        try {
            // Autoflush is on, so text still buffered in the PrintStream is not lost when the
            // captured buffers are read.
            System.setOut(new PrintStream(out, true, "UTF-8"));
            System.setErr(new PrintStream(err, true, "UTF-8"));
            main.run();
        } finally {
            // Restored in finally, so an exception from main propagates without leaving the
            // process's streams redirected.
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        return new StdoutCapture(out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
    }
}
