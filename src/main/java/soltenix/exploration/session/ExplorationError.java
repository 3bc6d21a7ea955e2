package soltenix.exploration.session;

import org.json.JSONObject;

/** A failed exploration request, with the code the caller acts on. */
public class ExplorationError extends Exception {
    private final String code;
    private final JSONObject details;

    public ExplorationError(String code, String message) {
        this(code, message, null, null);
    }

    public ExplorationError(String code, String message, Throwable cause) {
        this(code, message, cause, null);
    }

    public ExplorationError(String code, String message, Throwable cause, JSONObject details) {
        super(message, cause);
        this.code = code;
        this.details = details;
    }

    public String code() {
        return code;
    }

    /** What the caller needs to go on, such as the approval to ask for; may be null. */
    public JSONObject details() {
        return details;
    }
}
