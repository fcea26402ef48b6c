/*
 * Runs the server process: it sends logging and both standard streams to an appended dpi.log in
 * the working directory, picks a free port, and constructs the REST server with a heartbeat
 * watchdog. It then writes the port on the stdout that was captured before redirection. The order
 * matters because main keeps System.out before initLogger replaces it, so the readiness line still
 * reaches the parent while all other output goes to the file. Once the watchdog starts, a parent
 * that stops pinging causes the process to be halted.
 */
package com.renritor.dpi.app;

import com.renritor.dpi.server.DPIRestServer;
import com.renritor.dpi.server.HeartbeatWatchdog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.jkiss.utils.IOUtils;

public class DPIApplication {

    private static final Logger log = Logger.getLogger(DPIApplication.class.getName());

    /**
     * For port 23456 the full readiness line is "DPI_READY port=23456".
     */
    private static final String READY_PREFIX = "DPI_READY port=";

    public static final DateTimeFormatter LOG_TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault());
    /**
     * Placeholders are timestamp, level name and formatted message, and %n ends each record with
     * the platform line separator.
     */
    public static final String LOG_FORMAT = "%s - [DPI Server] [%s] %s%n";

    public static void main(String[] args) throws Exception {
        // Kept before run calls initLogger, because reading System.out afterwards would return the
        // log-file stream.
        final PrintStream readyOut = System.out;

        DPIApplication application = new DPIApplication();
        application.run(readyOut);
    }

    private void run(PrintStream readyOut) throws IOException {
        Path workDir = Path.of("").toAbsolutePath();
        initLogger(workDir);
        HeartbeatWatchdog watchdog = new HeartbeatWatchdog("DPI-Server");
        // Asks for a free port in the 20000 to 65000 range.
        int portNumber = IOUtils.findFreePort(20000, 65000);

        DPIRestServer server = new DPIRestServer(portNumber, watchdog);

        // The original stdout is reserved for the readiness line read by the parent process
        readyOut.println(READY_PREFIX + portNumber);
        readyOut.flush();

        // Checks begin 5 seconds after this call, but the startup grace is measured from the
        // watchdog's construction above, not from here.
        watchdog.start();
        
        log.log(Level.INFO, "DPI server started on port {0,number, #}", portNumber);
    }


    private static void initLogger(Path workDir) throws IOException {
        // Produces one line per record, and adds the full stack trace after it when the record
        // carries a throwable.
        Formatter fmt = new Formatter() {
            @Override
            public String format(LogRecord logRecord) {
                String str = String.format(
                    LOG_FORMAT,
                    LOG_TIMESTAMP_FORMATTER.format(Instant.ofEpochMilli(logRecord.getMillis())),
                    logRecord.getLevel(),
                    formatMessage(logRecord));
                if (logRecord.getThrown() != null) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    logRecord.getThrown().printStackTrace(pw);
                    str += sw.toString();
                }
                return str;
            }
        };
        Path logFile = workDir.resolve("dpi.log");
        {
            // The true argument opens dpi.log in append mode, so a restart adds to the existing
            // log instead of truncating it.
            FileHandler fh = new FileHandler(logFile.toString(), true);
            fh.setFormatter(fmt);
            fh.setLevel(Level.FINE);

            log.setLevel(Level.FINE);
            // With parent handlers off, records from this logger are written only by the file
            // handler and are not passed to the root logger's handlers.
            log.setUseParentHandlers(false);
            log.addHandler(fh);
        }
        {
            // A second, auto-flushing append stream on the same file, so output printed to stdout
            // and stderr is interleaved with the handler's records.
            PrintStream ps = new PrintStream(
                new FileOutputStream(logFile.toFile(), true),
                true
            );
            System.setOut(ps);
            System.setErr(ps);
        }
    }
}
