package soltenix.platform.macos.executor;

import soltenix.platform.macos.automation.MacosAutomationClient;

import java.time.Duration;

import org.json.JSONObject;

/** Carries out one prepared and authorized macOS operation through the helper. */
public final class MacosAutomationOperationExecutor {
    private final String type;

    public MacosAutomationOperationExecutor(String type) {
        this.type = type;
    }

    /** Commits the preparation and returns the helper's receipt. */
    public JSONObject executeExploration(MacosAutomationClient client, String jobId, String path, JSONObject prepared,
            JSONObject authorization) {
        return client.invoke("exploration.commit", new JSONObject()
            .put("preparationId", prepared.getString("preparationId")).put("jobId", jobId).put("path", path)
            .put("operationType", type).put("authorization", authorization), Duration.ofSeconds(30));
    }
}
