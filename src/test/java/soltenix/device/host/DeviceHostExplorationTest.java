/*
 * Exercises the device host's exploration RPCs against the automation helper executable named by a
 * system property. onMac starts a host in a temporary folder and checks that exploration reports
 * UNAVAILABLE. It then sets os.name to Mac OS X, runs the test body, and finally restores both
 * properties. The tests cover approving an input operation and the journal it leaves. They also
 * cover how refused requests and a denied Accessibility permission map to error codes.
 */
package soltenix.device.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import soltenix.platform.macos.automation.MacosAutomationProviderManager;

class DeviceHostExplorationTest {
    private static final String STUB = "stubs/macos-automation-helper";
    /**
     * A locator for the body element; the tests splice operation fields in front of its locator
     * key with String.replace.
     */
    private static final String BODY = "{\"locator\":{\"version\":1,\"platform\":\"macos\",\"bundleId\":\"com.example.Notes\","
        + "\"path\":[{\"identifier\":\"body\"}]}}";
    private DeviceHostProcess host;
    private String job;

    private JSONObject rpc(String method, String params) throws Exception {
        return TestHosts.rpc(host, method, params);
    }

    /**
     * Wraps a request in exploration.execute for the current job; request is inserted as raw JSON,
     * not as a quoted string.
     */
    private JSONObject ex(String op, String request) throws Exception {
        return rpc("exploration.execute", "{\"jobId\":\"" + job + "\",\"op\":\"" + op + "\",\"request\":" + request + "}");
    }

    private static String code(JSONObject answer) {
        return answer.getJSONObject("error").getString("code");
    }

    private String state(String method) throws Exception {
        JSONObject answer = rpc("exploration." + method, "{}");
        // Returns the availability field on success and the error code otherwise, so one assertion
        // can check either outcome.
        return answer.getBoolean("ok") ? answer.getJSONObject("result").optString("availability") : code(answer);
    }

    private void onMac(Path dir, String helper, Executable body) throws Throwable {
        System.setProperty("soltenix.macos.automation.helper", helper);
        String os = System.getProperty("os.name");
        try (DeviceHostProcess started = TestHosts.start(dir)) {
            host = started;
            MacosAutomationProviderManager.getInstance().getClient();
            // Asserted while os.name still holds its real value; only after this is it set to Mac
            // OS X for the body.
            assertEquals("UNAVAILABLE", state("availability"));
            System.setProperty("os.name", "Mac OS X");
            body.execute();
        } finally {
            // Restored in finally, so a failing body does not leave later tests with a Mac os.name
            // or this helper path.
            System.setProperty("os.name", os);
            System.clearProperty("soltenix.macos.automation.helper");
        }
    }

    @Test
    void approvedInputTypes(@TempDir Path dir) throws Throwable {
        onMac(dir, STUB, () -> {
            job = rpc("exploration.open", "{}").getJSONObject("result").getString("jobId");
            // While the job is open, a second open is refused with DESKTOP_BUSY.
            assertEquals("DESKTOP_BUSY", state("open"));
            String act = BODY.replace("{\"locator\"", "{\"operationId\":\"o\",\"operationType\":\"mac.element.input\","
                + "\"text\":\"hi\",\"locator\"");
            // The first act is refused; its details show the text to be typed and carry an
            // approval object, which is sent back with the job id.
            JSONObject details = ex("act", act).getJSONObject("error").getJSONObject("details");
            assertEquals("hi", details.getJSONObject("disclosure").getString("text"));
            rpc("exploration.approve", details.getJSONObject("approval").put("jobId", job).toString());
            // One approval covers one act: the repeat right after approval is verified, and the
            // next one needs approval again.
            assertTrue(ex("act", act).getJSONObject("result").getBoolean("verified"));
            assertEquals("APPROVAL_REQUIRED", code(ex("act", act)));
            assertEquals("hi", ex("query", BODY).getJSONObject("result").getJSONObject("node").getString("value"));
            String journal = Files.readString(dir.resolve("runtime/exploration/" + job + "/journal.jsonl"));
            // The lookaheads require read and write anywhere in the journal and picture after
            // that; (?s) lets the dot cross line breaks.
            assertTrue(journal.matches("(?s)(?=.*\"read\")(?=.*\"write\").*\"picture\".*"));
            assertTrue(rpc("exploration.close", "{\"jobId\":\"" + job + "\"}").getBoolean("ok"));
            // Closing the job frees the desktop, so a new open succeeds.
            assertTrue(rpc("exploration.open", "{}").getBoolean("ok"));
        });
    }

    @Test
    void refusalsMapToCodes(@TempDir Path dir) throws Throwable {
        onMac(dir, STUB, () -> {
            job = rpc("exploration.open", "{}").getJSONObject("result").getString("jobId");
            // Input into the password element and a 300 ms wait for an element whose identifier is
            // never both come back as REQUEST_CONFLICT.
            assertEquals("REQUEST_CONFLICT", code(ex("act", BODY.replace("body", "password").replace("{\"locator\"",
                "{\"operationId\":\"p\",\"operationType\":\"mac.element.input\",\"text\":\"x\",\"locator\""))));
            assertEquals("REQUEST_CONFLICT", code(ex("wait", BODY.replace("body", "never")
                .replace("{\"locator\"", "{\"timeoutMs\":300,\"locator\""))));
        });
        // A helper built from the desktop capabilities with accessibility set to denied; with it,
        // both availability and open report ACCESSIBILITY_REQUIRED.
        JSONObject denied = TestHosts.desktop();
        denied.getJSONObject("permissions").put("accessibility", "denied");
        Path helper = TestHosts.standIn(dir, denied);
        onMac(dir, helper.toString(), () -> {
            assertEquals("ACCESSIBILITY_REQUIRED", state("availability"));
            assertEquals("ACCESSIBILITY_REQUIRED", state("open"));
        });
    }
}
