/*
 * Sends the helper's capture-exclusion calls: a capability check, and replacing, verifying and
 * clearing a task's protected windows. Each call goes through the shared provider's client, which
 * starts the helper if none is running.
 */
package soltenix.platform.macos.automation;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Asks the helper to leave protected windows out of the screenshots of one owner generation. */
public final class MacosCaptureExclusionClient {
    /**
     * The wait for every call except replace, which uses its deadline instead.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(5);

    /** A window to protect, as the helper takes it. */
    public record Window(String id, long generation, long nativeHandle, String kind) {
    }

    private final MacosAutomationProviderManager provider = MacosAutomationProviderManager.getInstance();

    public boolean isSupported() {
        // A reply that lacks captureExclusion counts as unsupported.
        return provider.getClient().invoke("capabilities", new JSONObject(), TIMEOUT)
            .optBoolean("captureExclusion", false);
    }

    public void replace(String task, long generation, Instant replyDeadline, List<Window> windows) {
        JSONArray list = new JSONArray();
        for (Window window : windows) {
            list.put(new JSONObject().put("id", window.id()).put("generation", window.generation())
                .put("nativeHandle", window.nativeHandle()).put("kind", window.kind()));
        }
        // The wait is the time left until replyDeadline, clamped to zero once it has passed, so a
        // late call times out at once as provider_unresponsive unless the reply is already in.
        Duration left = Duration.between(Instant.now(), replyDeadline);
        provider.getClient().invoke("capture.exclusions.replace", new JSONObject().put("task", task)
                .put("generation", generation).put("replyDeadline", replyDeadline.toString()).put("windows", list),
            left.isNegative() ? Duration.ZERO : left);
    }

    public void verify(String task) {
        provider.getClient().invoke("capture.exclusions.verify", new JSONObject().put("task", task), TIMEOUT);
    }

    public void clear(String task) {
        provider.getClient().invoke("capture.exclusions.clear", new JSONObject().put("task", task), TIMEOUT);
    }
}
