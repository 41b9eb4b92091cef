/*
 * Host stand-in: the start's command (README). Runs start.Console, the Robolectric-run host that
 * starts the app and plays the Dart side, through JUnit outside any test run, and ends the process
 * with its outcome.
 */
package start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class Main {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Console.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
