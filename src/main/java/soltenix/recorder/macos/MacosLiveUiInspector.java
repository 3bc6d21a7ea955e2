/*
 * Presents MacosLiveInspection through the LiveUiInspector interface by delegating each call. tree
 * passes the caller's offscreen flag with strict mode off, while strictTree always includes
 * offscreen elements and turns strict mode on.
 */
package soltenix.recorder.macos;

import soltenix.device.host.ai.inspect.LiveUiInspector;
import soltenix.platform.macos.automation.MacosLiveInspection;

import org.json.JSONArray;
import org.json.JSONObject;

/** Desktop inspector backed by the shared macOS automation contract. */
final class MacosLiveUiInspector implements LiveUiInspector {

    private final MacosLiveInspection inspection = new MacosLiveInspection();

    @Override
    public String unavailableReason() {
        return inspection.unavailableReason();
    }

    @Override
    public JSONArray windows() {
        return inspection.windows();
    }

    @Override
    public JSONObject tree(JSONObject locator, int maxDepth, int maxNodes,
            boolean includeOffscreen) {
        // The last argument selects strict mode, which only strictTree enables.
        return inspection.tree(locator, maxDepth, maxNodes, includeOffscreen, false);
    }

    @Override
    public JSONObject strictTree(JSONObject locator, int maxDepth, int maxNodes) {
        return inspection.tree(locator, maxDepth, maxNodes, true, true);
    }
}
