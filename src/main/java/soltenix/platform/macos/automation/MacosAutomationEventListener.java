package soltenix.platform.macos.automation;

import org.json.JSONObject;

/** Receives each event object the helper sends unasked. */
@FunctionalInterface
public interface MacosAutomationEventListener {
    void onEvent(JSONObject event);
}
