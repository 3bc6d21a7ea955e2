package soltenix.platform.macos.automation;

import org.json.JSONObject;

/** A helper error reply, or a failure to reach the helper, with its code and optional details. */
public class MacosAutomationException extends RuntimeException {
    private final String code;
    private final JSONObject details;

    public MacosAutomationException(String code, String message, JSONObject details) {
        super(message);
        this.code = code;
        this.details = details;
    }

    public String getCode() {
        return code;
    }

    public JSONObject getDetails() {
        return details;
    }
}
