/*
 * Reads the desktop's windows and element trees by sending requests to the automation helper
 * client held by the provider manager, each bounded by the same 15-second timeout.
 * unavailableReason asks the helper for its capabilities and turns them into null or a user-facing
 * sentence. windows lists windows through the manager's client or a supplied one. tree forwards a
 * locator and traversal limits to the helper's element.tree method and returns its reply
 * unchanged.
 */
package soltenix.platform.macos.automation;

import soltenix.interfaces.util.FailureDiagnostics;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads the live desktop (windows and element trees) through the helper. */
public final class MacosLiveInspection {
    /**
     * Bounds every helper call made in this class.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(15);

    private final MacosAutomationProviderManager provider = MacosAutomationProviderManager.getInstance();

    /** Null when the helper answers with Accessibility granted, else why inspection cannot work. */
    public String unavailableReason() {
        try {
            JSONObject permissions = provider.getClient().invoke("capabilities", new JSONObject(), TIMEOUT)
                .optJSONObject("permissions");
            // Only the exact string granted counts; a missing permissions object, a value such as
            // denied, or a non-string value all give the permission sentence.
            return permissions != null && "granted".equals(permissions.opt("accessibility")) ? null
                : "SolteNix needs the macOS Accessibility permission to inspect windows.";
        } catch (MacosAutomationException failure) {
            // Only MacosAutomationException is caught here; any other runtime failure from the
            // client reaches the caller.
            return "The macOS automation helper is unavailable: " + FailureDiagnostics.describe(failure);
        }
    }

    public JSONArray windows() {
        return windows(provider.getClient());
    }

    public JSONArray windows(MacosAutomationClient client) {
        // A reply without a windows array gives an empty array, never null.
        return client.invoke("windows", new JSONObject(), TIMEOUT).optJSONArray("windows", new JSONArray());
    }

    public JSONObject tree(JSONObject locator, int maxDepth, int maxNodes, boolean includeOffscreen,
            boolean strict) {
        // strict and includeOffscreen are passed through as given for the helper to interpret, and
        // its reply is returned as is.
        return provider.getClient().invoke("element.tree", new JSONObject().put("selector", locator)
            .put("maxDepth", maxDepth).put("maxNodes", maxNodes).put("includeOffscreen", includeOffscreen)
            .put("strict", strict), TIMEOUT);
    }
}
