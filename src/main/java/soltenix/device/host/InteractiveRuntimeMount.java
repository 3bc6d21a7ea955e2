package soltenix.device.host;

import soltenix.browser.trace.BrowserTraceEvidenceAdapter;
import soltenix.platform.macos.trace.MacosTraceEvidenceAdapter;

import java.util.Set;
import java.util.concurrent.CompletionStage;

/** The interactive runtime a platform mounts: its operation types, evidence adapters and state. */
public final class InteractiveRuntimeMount {
    public final Set<String> macosOperationTypes;
    public final Set<String> browserOperationTypes;
    /** Null when the desktop is not ready. */
    public final MacosTraceEvidenceAdapter macosEvidence;
    public final BrowserTraceEvidenceAdapter browserEvidence;
    public final String code;
    public final String recommendedAction;
    /** Completes with the mount that replaces this one, or null when this one is final. */
    public final CompletionStage<InteractiveRuntimeMount> upgrade;

    public InteractiveRuntimeMount(Set<String> macosOperationTypes, Set<String> browserOperationTypes,
            MacosTraceEvidenceAdapter macosEvidence, BrowserTraceEvidenceAdapter browserEvidence, String code,
            String recommendedAction, CompletionStage<InteractiveRuntimeMount> upgrade) {
        this.macosOperationTypes = macosOperationTypes;
        this.browserOperationTypes = browserOperationTypes;
        this.macosEvidence = macosEvidence;
        this.browserEvidence = browserEvidence;
        this.code = code;
        this.recommendedAction = recommendedAction;
        this.upgrade = upgrade;
    }
}
