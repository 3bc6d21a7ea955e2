package soltenix.device.host.ai.inspect;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads the windows and element trees of the live desktop. */
public interface LiveUiInspector {
    /** Null when inspection works, else a sentence saying why not. */
    String unavailableReason();

    JSONArray windows();

    JSONObject tree(JSONObject locator, int maxDepth, int maxNodes, boolean includeOffscreen);

    JSONObject strictTree(JSONObject locator, int maxDepth, int maxNodes);

    /** An inspector that sees no windows and gives the message as its reason. */
    static LiveUiInspector unavailable(String message) {
        return new LiveUiInspector() {
            @Override
            public String unavailableReason() {
                return message;
            }

            @Override
            public JSONArray windows() {
                return new JSONArray();
            }

            @Override
            public JSONObject tree(JSONObject locator, int maxDepth, int maxNodes, boolean includeOffscreen) {
                throw new IllegalStateException(message);
            }

            @Override
            public JSONObject strictTree(JSONObject locator, int maxDepth, int maxNodes) {
                throw new IllegalStateException(message);
            }
        };
    }
}
