package uk.ac.pelmemex.cs.javatester;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

/** Miscellaneous utility methods.
 */
public class Utils {

    /** Use an ExecutorService to call 'f' and wait up to 'seconds' for a result.
     *  If the result doesn't come back, then the executor is 
     *  terminated forcefully, and a timeout exception thrown.
     *  Otherwise return the result provided by 'f'.
     *  If seconds <= 0 then no timeout is observed.
     */
    public static <T> T runWithTimeout(int seconds, Supplier<T> f) 
            throws TimeoutException, InterruptedException, ExecutionException
    {        
        if (seconds <= 0) {
            // A non-positive limit runs f on the calling thread with no time limit.
            return f.get();
        }

        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<T> future = executor.submit(new Callable<T>() {

                @Override
                public T call() throws Exception {
                    return f.get();
                }

            });
            // shutdown lets the worker thread end once the task finishes. It does not stop the
            // task.
            executor.shutdown();

            // Exceptions thrown by f arrive wrapped in ExecutionException.
            return future.get(seconds, TimeUnit.SECONDS);
        }
        finally {
            if (!executor.isTerminated()) {
                // shutdownNow only interrupts the worker. Tasks must check the interrupt flag
                // themselves, as getLine and getLinesFromStderr do.
                executor.shutdownNow();
            }
        }
    }
    
    /** Helper function to convert Throwable instance into 
     * a string for use in automated feedback.
     */
    public static String makeThrowableMsg(Throwable t) {
        StringBuilder sb = new StringBuilder();
        sb.append("Caused by ");
        sb.append(t.toString());

        StackTraceElement[] ses = t.getStackTrace();
        if (ses.length > 0) {
            StackTraceElement se = t.getStackTrace()[0];
            // Only the top frame is shown. For example, "Caused by java.lang.NullPointerException
            // at Main.java:12".
            sb.append(" at " + se.getFileName() + ":" + se.getLineNumber());
        }
        sb.append("\n");
        return sb.toString();
    }
}
