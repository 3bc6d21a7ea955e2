package soltenix.platform.macos.trace;

import soltenix.device.host.interactive.InteractiveRuntimeIntegration;
import soltenix.platform.macos.automation.MacosAutomationProviderManager;

import java.time.Duration;
import java.util.function.Function;

import org.json.JSONObject;

/** Takes a desktop screenshot as a task's evidence, with the host's own windows left out. */
public final class MacosTraceEvidenceAdapter {
    /** A task's admission together with the exclusion owner generation it registered. */
    public record CapturePermit(Long exclusionOwnerGeneration, InteractiveRuntimeIntegration.CapturePermit permit) {
    }

    private final Function<String, CapturePermit> permits;

    public MacosTraceEvidenceAdapter(Function<String, CapturePermit> permits) {
        this.permits = permits;
    }

    /** Returns {data, bounds} of the screen. */
    public JSONObject capture(String taskId) {
        CapturePermit admitted = permits.apply(taskId);
        try {
            JSONObject parameters = new JSONObject().put("imageFormat", "jpeg").put("returnData", true)
                .put("target", "screen");
            if (admitted.exclusionOwnerGeneration() != null) {
                parameters.put("exclusionOwnerGeneration", admitted.exclusionOwnerGeneration());
            }
            JSONObject shot = MacosAutomationProviderManager.getInstance().getClient()
                .invoke("screenshot", parameters, Duration.ofSeconds(15));
            return new JSONObject().put("data", shot.optString("data", "")).put("bounds", shot.opt("bounds"));
        } finally {
            admitted.permit().close();
        }
    }
}
