package testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.appyet.context.ApplicationContext;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Waits for the app's background work: runs the main looper until a condition holds. Starts the
 * stand-in server for a test class.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * A class rule: the stand-in server on a free port, with the app's recipes.server setting
     * pointing at it.
     */
    public static class Server extends ExternalResource {
        public StandInServer server;

        @Override
        protected void before() throws IOException {
            server = StandInServer.start(0);
            // The URL comes from the started server, so it carries the port actually bound rather
            // than 0.
            System.setProperty(ApplicationContext.SERVER_PROPERTY, server.baseUrl());
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is in wall time, because the looper's own clock does not move here.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // idle runs every task already due, including those that background threads posted
            // since the last round. The condition is therefore tested right after their effects
            // land.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which is the only way out of the loop besides the
                // condition holding.
                fail("Timed out waiting for " + what);
            }
            try {
                // The short sleep lets background threads progress between rounds. An interrupt
                // becomes an AssertionError, so the test fails instead of spinning on.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
