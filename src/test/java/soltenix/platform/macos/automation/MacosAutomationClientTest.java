package soltenix.platform.macos.automation;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import soltenix.device.host.TestHosts;

class MacosAutomationClientTest {
    /**
     * A relative path, so the test must run from the project directory where stubs/ lies.
     */
    private static final String HELPER = "stubs/macos-automation-helper";

    private static MacosAutomationException fail(MacosAutomationClient client, String method, long ms) {
        return assertThrows(MacosAutomationException.class, () -> client.invoke(method,
            new JSONObject().put("preparationId", "x"), Duration.ofMillis(ms)));
    }

    @Test
    void managerStartsAndRestarts() {
        System.setProperty("soltenix.macos.automation.helper", HELPER);
        var manager = MacosAutomationProviderManager.getInstance();
        try {
            MacosAutomationClient first = manager.getClient();
            assertTrue(first.invoke("windows", new JSONObject(), Duration.ofSeconds(5)).has("windows"));
            // Committing a preparation that does not exist fails with preparation_not_found, and
            // its details report that nothing was dispatched.
            var error = fail(first, "exploration.commit", 5000);
            assertEquals("preparation_not_found", error.getCode());
            assertEquals("none", error.getDetails().getString("dispatch"));
            // After invalidate the manager has no current client, and the old client answers every
            // call with provider_disconnected.
            manager.invalidate(first);
            assertNull(manager.currentClient());
            assertEquals("provider_disconnected", fail(first, "windows", 5000).getCode());
            MacosAutomationClient second = manager.getClient();
            assertNotEquals(first.process().pid(), second.process().pid());
            // A restart also leaves no current client, closes the one handed out before, and the
            // next getClient opens a new one.
            manager.restartExplorationHelper();
            assertNull(manager.currentClient());
            assertTrue(!second.isOpen() && manager.getClient().isOpen());
        } finally {
            // Closing the singleton stops its helper, so later tests in this JVM start from a
            // closed manager.
            manager.close();
            System.clearProperty("soltenix.macos.automation.helper");
        }
    }

    @Test
    void helperTimesOutAndDisconnects(@TempDir Path dir) throws Exception {
        Process process = new ProcessBuilder(TestHosts.standIn(dir, TestHosts.desktop().put("startDelayMs", 3000))
            .toString()).start();
        MacosAutomationClient client = new MacosAutomationClient(process);
        assertEquals("provider_unresponsive", fail(client, "windows", 300).getCode());
        // Kills the helper 300 ms from now, well inside the next call's 5000 ms deadline, so that
        // call ends as provider_disconnected instead of timing out.
        CompletableFuture.delayedExecutor(300, TimeUnit.MILLISECONDS).execute(process::destroy);
        assertEquals("provider_disconnected", fail(client, "windows", 5000).getCode());
    }
}
