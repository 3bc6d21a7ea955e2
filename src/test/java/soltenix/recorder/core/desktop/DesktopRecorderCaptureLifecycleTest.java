package soltenix.recorder.core.desktop;

import static org.junit.jupiter.api.Assertions.*;
import static soltenix.device.host.TestHosts.rpc;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import soltenix.device.host.DeviceHostProcess;
import soltenix.device.host.TestHosts;
import soltenix.platform.macos.automation.MacosAutomationClient;
import soltenix.platform.macos.automation.MacosAutomationProviderManager;

class DesktopRecorderCaptureLifecycleTest {
    /**
     * Name of the system property that tells the host which helper binary to run.
     */
    private static final String HELPER = "soltenix.macos.automation.helper";
    /**
     * A 1440 by 900 region at the origin, used both as the capture bounds and as the region of the
     * later screenshot.
     */
    private static final String SCREEN = "{\"x\":0,\"y\":0,\"width\":1440,\"height\":900}";
    /**
     * Read when each test instance is created, which under JUnit's default lifecycle is once per
     * test, so restore puts back whatever was set before that test.
     */
    private final String saved = System.getProperty(HELPER);

    @AfterEach
    void restore() {
        if (saved == null) {
            System.clearProperty(HELPER);
        } else {
            System.setProperty(HELPER, saved);
        }
    }

    private static DeviceHostProcess host(Path dir, Path helper) throws Exception {
        // An absolute path is set, since the helper is given here as a relative path under stubs/.
        System.setProperty(HELPER, helper.toAbsolutePath().toString());
        return TestHosts.start(dir);
    }

    /**
     * Polls steps.jsonl in the store the start reply names, up to 150 times at 50 ms (about 7.5
     * s), until the given text appears in it, and then returns every line.
     */
    private static List<String> await(JSONObject started, String last) throws Exception {
        Path steps = Path.of(started.getJSONObject("result").getString("store"), "steps.jsonl");
        for (int i = 0; i < 150; i++, Thread.sleep(50)) {
            if (Files.exists(steps) && Files.readString(steps).contains(last)) {
                return Files.readAllLines(steps);
            }
        }
        // Fails the test; the return only satisfies the compiler.
        return fail("no " + last + " in " + steps);
    }

    @Test
    void recordsScreenThroughStandIn(@TempDir Path dir) throws Exception {
        try (DeviceHostProcess host = host(dir, Path.of("stubs/macos-automation-helper"))) {
            // Registers the host's shell window by its handle, so the recorded screenshots should
            // leave it out.
            rpc(host, "shell.windows", "{\"windows\":[{\"id\":\"shell\",\"nativeHandle\":303}]}");
            JSONObject started = rpc(host, "capture.start",
                "{\"recordingId\":\"r\",\"captureTarget\":{\"kind\":\"screen\",\"bounds\":" + SCREEN + "}}");
            await(started, "\"wheel\"");
            JSONArray steps = rpc(host, "capture.stop", "{\"recordingId\":\"r\"}").getJSONObject("result")
                .getJSONArray("steps");
            assertEquals(List.of("click", "click", "type", "shortcut", "click", "type", "wheel"),
                steps.toList().stream().map(s -> ((java.util.Map<?, ?>) s).get("type")).toList());
            JSONObject click = steps.getJSONObject(0), semantic = click.getJSONObject("semantic");
            assertEquals("Save", semantic.getJSONObject("target").getString("title"));
            assertEquals("com.example.Notes", semantic.getJSONObject("app").getString("bundleId"));
            assertEquals("101", semantic.getJSONObject("window").getString("windowId"));
            assertEquals("hello", steps.getJSONObject(2).getString("text"));
            assertEquals("CMD+S", steps.getJSONObject(3).getJSONArray("keys").getString(0));
            // The step typed into a password field is flagged as a password and keeps neither its
            // text nor its keys.
            assertTrue(steps.getJSONObject(5).getBoolean("password"));
            assertFalse(steps.getJSONObject(5).has("text") || steps.getJSONObject(5).has("keys"));
            assertEquals(-120, steps.getJSONObject(6).getInt("wheelDelta"));
            // A fresh screenshot of the same region that does not pass the exclusion owner
            // generation from capture.start differs from the one recorded with the first click.
            JSONObject shown = MacosAutomationProviderManager.getInstance().currentClient().invoke("screenshot",
                new JSONObject().put("target", "screen").put("region", new JSONObject(SCREEN)).put(
                    "exclusionOwnerGeneration", started.getJSONObject("result").getLong("exclusionOwnerGeneration")),
                java.time.Duration.ofSeconds(5));
            assertNotEquals(shown.getString("data"), click.getJSONObject("screenshot").getString("data"));
        }
    }

    @Test
    void modifierReleasedUnseenEndsItsHoldAndClickCountIsKept(@TempDir Path dir) throws Exception {
        // Cmd is released over Mail, outside the recorded application; Shift is released in the password field.
        Path helper = TestHosts.standIn(dir, TestHosts.desktop().put("events", new JSONArray("""
            [{"source":"mouse","action":"click","x":300,"y":250},
             {"source":"keyboard","action":"flagsChanged","keyCode":55,"modifierDown":true},
             {"source":"mouse","action":"click","x":1000,"y":230},
             {"source":"keyboard","action":"flagsChanged","keyCode":55,"modifierDown":false},
             {"source":"mouse","action":"click","x":300,"y":250},
             {"source":"keyboard","action":"keyDown","keyCode":4},
             {"source":"keyboard","action":"flagsChanged","keyCode":56,"modifierDown":true},
             {"source":"mouse","action":"click","x":200,"y":520},
             {"source":"keyboard","action":"flagsChanged","keyCode":56,"modifierDown":false},
             {"source":"mouse","action":"click","x":300,"y":250,"clickCount":2},
             {"source":"keyboard","action":"keyDown","keyCode":34},
             {"source":"mouse","action":"scroll","x":300,"y":250}]""")));
        try (DeviceHostProcess host = host(dir, helper)) {
            await(rpc(host, "capture.start", "{\"recordingId\":\"r\",\"captureTarget\":{\"kind\":\"application\","
                + "\"application\":{\"bundleId\":\"com.example.Notes\"}}}"), "\"wheel\"");
            JSONArray steps = rpc(host, "capture.stop", "{\"recordingId\":\"r\"}").getJSONObject("result")
                .getJSONArray("steps");
            // Five clicks yield four click steps, consistent with the click at x 1000, over Mail,
            // leaving no step.
            assertEquals(List.of("click", "click", "type", "click", "click", "type", "wheel"),
                steps.toList().stream().map(s -> ((java.util.Map<?, ?>) s).get("type")).toList());
            // The key is recorded as plain "h" and not as a Cmd shortcut, because Cmd's release
            // ended its hold even though the release happened outside the recorded application.
            assertEquals("h", steps.getJSONObject(2).getString("text"));
            // The double click keeps its clickCount of 2 in the step.
            assertEquals(2, steps.getJSONObject(4).getInt("clickCount"));
            // Likewise "i" is typed without Shift, since Shift's release in the password field
            // ended that hold.
            assertEquals("i", steps.getJSONObject(5).getString("text"));
        }
    }

    @Test
    void heartbeatReconnectsAfterHelperDies(@TempDir Path dir) throws Exception {
        try (DeviceHostProcess host = host(dir, Path.of("stubs/macos-automation-helper"))) {
            // With no captureTarget in the params, capture still starts.
            JSONObject started = rpc(host, "capture.start", "{\"recordingId\":\"r\"}");
            MacosAutomationClient first = MacosAutomationProviderManager.getInstance().currentClient();
            // Killing the helper mid-capture; steps up to wheel still arrive, so the heartbeat
            // must have started a new helper client.
            first.process().destroyForcibly();
            await(started, "\"wheel\"");
            MacosAutomationClient second = MacosAutomationProviderManager.getInstance().currentClient();
            assertTrue(second != first && second.isOpen());
        }
    }

    @Test
    void permissionDeniedNamesThePermission(@TempDir Path dir) throws Exception {
        Path helper = TestHosts.standIn(dir, TestHosts.desktop().put("permissions", new JSONObject()
            .put("accessibility", "granted").put("screenRecording", "granted").put("inputMonitoring", "denied")));
        try (DeviceHostProcess host = host(dir, helper)) {
            // With inputMonitoring denied, capture.start returns an error, and the details name
            // that permission and say a restart is needed after granting it.
            JSONObject error = rpc(host, "capture.start", "{}").getJSONObject("error");
            assertEquals("permission_denied", error.getString("code"));
            assertEquals("inputMonitoring", error.getJSONObject("details").getString("missingPermission"));
            assertTrue(error.getJSONObject("details").getBoolean("restartAfterGrant"));
            // The failed start leaves no open window lease held in the composition.
            assertFalse(rpc(host, "status", "{}").getJSONObject("result").getJSONObject("composition")
                .getBoolean("openWindowLeaseHeld"));
        }
    }
}
