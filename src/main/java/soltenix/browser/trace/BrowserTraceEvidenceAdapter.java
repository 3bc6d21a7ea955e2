package soltenix.browser.trace;

import soltenix.device.host.interactive.InteractiveRuntimeIntegration;

import java.util.function.Function;

/** Admits a task's browser evidence; the browser extension captures the pages itself. */
public final class BrowserTraceEvidenceAdapter {
    public record CapturePermit(InteractiveRuntimeIntegration.CapturePermit permit) {
    }

    private final Function<String, CapturePermit> permits;

    public BrowserTraceEvidenceAdapter(Function<String, CapturePermit> permits) {
        this.permits = permits;
    }

    /** The admitted permit; the caller closes it when the extension is done. */
    public CapturePermit capture(String taskId) {
        return permits.apply(taskId);
    }
}
