/*
 * Starts the command with its error output merged into standard output, then reads that output on
 * a second thread while the calling thread checks every 50 ms whether the process has exited. Both
 * threads share the output buffer, which is read only after the reader thread has been joined. If
 * the deadline passes, the process is destroyed, and the result carries whatever output arrived
 * before then.
 */
package com.torvazo.common;

import com.torvazo.common.beans.CommandResult;
import com.torvazo.common.task.CommandStatus;
import com.torvazo.common.task.Loader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * Runs a system command (for example ln) and waits for it up to a timeout.
 */
public class CommandRunner implements Loader {

    private static final String TAG = CommandRunner.class.getName();

    private static final long POLL_MILLIS = 50L;

    private static CommandRunner instance;

    /**
     * The instance is created on first use; synchronized so that concurrent first calls create
     * only one.
     */
    public static synchronized CommandRunner getInstance() {
        if (instance == null) {
            instance = new CommandRunner();
        }
        return instance;
    }

    /**
     * Runs the command given as program and arguments. Exit code 0 gives SUCCESS; a command still
     * running after timeout milliseconds is destroyed and gives TIMED_OUT; anything else FAILED.
     */
    @Override
    public CommandResult load(long timeout, String... commands) {
        final Process process;
        try {
            // Merging the error stream lets one thread drain all output, so the process cannot
            // stall on a full pipe.
            process = new ProcessBuilder(commands).redirectErrorStream(true).start();
        } catch (IOException e) {
            Logger.error(TAG, "cannot start " + Arrays.toString(commands), e);
            return new CommandResult(CommandStatus.FAILED, e.getMessage());
        }

        final StringBuffer output = new StringBuffer();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = in.readLine()) != null) {
                        // Lines are joined with '\n' and no newline follows the last one, so the
                        // output "a\nb\n" gives "a\nb".
                        if (output.length() > 0) {
                            output.append('\n');
                        }
                        output.append(line);
                    }
                    in.close();
                } catch (IOException e) {
                    // the stream closes when the process is destroyed
                }
            }
        });
        reader.start();

        Task task = new Task() {
            @Override
            public boolean attempt() {
                try {
                    // exitValue throws IllegalThreadStateException while the process is still
                    // running, which makes this a check that never blocks.
                    process.exitValue();
                    return true;
                } catch (IllegalThreadStateException e) {
                    return false;
                }
            }

            @Override
            public void cancel() {
                process.destroy();
            }
        };

        // With a timeout of 1000, the loop makes about 20 checks, 50 ms apart, before giving up.
        long deadline = System.currentTimeMillis() + timeout;
        try {
            while (!task.attempt()) {
                if (System.currentTimeMillis() >= deadline) {
                    task.cancel();
                    // Destroying the process closes its stream, which ends the reader's loop, so
                    // this join returns.
                    reader.join();
                    return new CommandResult(CommandStatus.TIMED_OUT, output.toString());
                }
                Thread.sleep(POLL_MILLIS);
            }
            // Waits for the last lines, because the process can exit before the reader has
            // finished.
            reader.join();
        } catch (IOException | InterruptedException e) {
            task.cancel();
            return new CommandResult(CommandStatus.FAILED, output.toString());
        }
        CommandStatus status = process.exitValue() == 0 ? CommandStatus.SUCCESS : CommandStatus.FAILED;
        return new CommandResult(status, output.toString());
    }
}
