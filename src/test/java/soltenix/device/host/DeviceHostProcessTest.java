package soltenix.device.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.json.JSONObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import soltenix.platform.macos.automation.MacosAutomationProviderManager;

/** By name: the bootstrap's exclusion flag is JVM-wide, so the no-helper host runs before any probe sets it. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class DeviceHostProcessTest {

    /**
     * Keeps only the "result" member of the reply, so a reply that carries an error instead fails
     * here with a JSON exception.
     */
    private static JSONObject rpc(DeviceHostProcess host, String method, String params) throws Exception {
        return TestHosts.rpc(host, method, params).getJSONObject("result");
    }

    /** Runs the host on a copy of the stand-in whose desktop.json answers after the given delay. */
    private static void startOnStandIn(Path dir, long delayMs, Check check) throws Exception {
        Path helper = TestHosts.standIn(dir, TestHosts.desktop().put("startDelayMs", delayMs));
        // The property must be set before the host starts, because the host picks its helper up
        // while it starts.
        System.setProperty("soltenix.macos.automation.helper", helper.toString());
        try (DeviceHostProcess host = TestHosts.start(dir)) {
            check.run(host);
        } finally {
            // Cleared even when the check fails, so that a later test in this JVM does not find a
            // helper configured.
            System.clearProperty("soltenix.macos.automation.helper");
        }
    }

    /**
     * Lets a check throw checked exceptions, which a plain Consumer could not do.
     */
    interface Check {
        void run(DeviceHostProcess host) throws Exception;
    }

    @Test
    void hostAnswersStatusAndWritesComposition(@TempDir Path dir) throws Exception {
        // No helper property is set here, so the interactive mount reports provider_not_found and
        // lists no macOS operation types.
        try (DeviceHostProcess host = TestHosts.start(dir)) {
            JSONObject status = rpc(host, "status", "{}");
            JSONObject interactive = status.getJSONObject("interactive");
            assertEquals("provider_not_found", interactive.getString("code"));
            assertTrue(interactive.getJSONArray("macosOperationTypes").isEmpty());
            assertFalse(status.getJSONObject("protectedWindows").getBoolean("isAdvertised"));
            // The host writes composition.json under runtime/plugins of the recorder root even
            // when no provider is found.
            assertTrue(Files.exists(dir.resolve("runtime/plugins/composition.json")));
        }
    }

    @Test
    void readyMountCapturesDesktopWithoutTheHostWindowAndRestartsTheHelper(@TempDir Path dir) throws Exception {
        startOnStandIn(dir, 0, host -> {
            JSONObject status = rpc(host, "status", "{}");
            JSONObject interactive = status.getJSONObject("interactive");
            assertEquals("ready", interactive.getString("code"));
            // The four mac.element operations are compared as an ordered list, so a change in the
            // order the host reports them also fails this test.
            assertEquals(List.of("mac.element.click", "mac.element.get", "mac.element.input", "mac.element.wait"),
                interactive.getJSONArray("macosOperationTypes").toList());
            assertEquals("macos", status.getJSONObject("composition").getString("platform"));
            assertEquals(dir.resolve("runtime/plugins").toString(), status.getJSONObject("composition").getString("base"));
            assertEquals("local-desktop", status.getJSONObject("egressPolicy").getString("name"));
            MacosAutomationProviderManager manager = MacosAutomationProviderManager.getInstance();
            // Called first so that the manager has a current client whose pid can be read.
            rpc(host, "inspect.windows", "{}");
            long before = manager.currentClient().process().pid();
            rpc(host, "exploration.restart", "{}");
            assertFalse(rpc(host, "inspect.windows", "{}").getJSONArray("windows").isEmpty());
            // After exploration.restart the windows call still succeeds, but it is served by a new
            // helper process with a different pid.
            assertNotEquals(before, manager.currentClient().process().pid());
            String all = rpc(host, "interactive.capture", "{\"kind\":\"desktop\",\"taskId\":\"a\"}").getString("data");
            // Registers the host's own shell window by its native handle, so later desktop
            // captures must leave that window out; the capture taken before this call differs from
            // the one taken after.
            rpc(host, "shell.windows", "{\"windows\":[{\"id\":\"shell\",\"nativeHandle\":202}]}");
            String hidden = rpc(host, "interactive.capture", "{\"kind\":\"desktop\",\"taskId\":\"b\"}").getString("data");
            assertNotEquals(all, hidden);
        });
    }

    @Test
    void lateHelperUpgradesTheTimedOutMount(@TempDir Path dir) throws Exception {
        startOnStandIn(dir, 20_000, host -> {
            JSONObject status = rpc(host, "status", "{}");
            assertEquals("provider_start_timeout", status.getJSONObject("interactive").getString("code"));
            assertFalse(status.getJSONObject("protectedWindows").getBoolean("isAdvertised"));
            // Polls at most 100 times at 100 ms, about 10 s in all, and stops as soon as
            // upgradePending turns false.
            for (int i = 0; i < 100 && status.getJSONObject("interactive").getBoolean("upgradePending"); i++) {
                Thread.sleep(100);
                status = rpc(host, "status", "{}");
            }
            assertEquals("ready", status.getJSONObject("interactive").getString("code"));
            assertTrue(status.getJSONObject("protectedWindows").getBoolean("isAdvertised"));
        });
    }
}
