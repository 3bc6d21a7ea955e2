/*
 * Turns a helper's failure reason into one user sentence, with the code in brackets; an empty or
 * null action reads as "use".
 */
package soltenix.exploration.session;

/** User sentences for the reasons a native helper gives when it cannot act. */
public final class NativeDescribeFailure {
    private NativeDescribeFailure() {
    }

    public static String actionMessage(String reason, String code, String subject, String action) {
        String act = action == null || action.isEmpty() ? "use" : action;
        // A null reason falls to the default branch, which prints it as (null).
        String sentence = switch (reason == null ? "" : reason) {
            case "element_not_found" -> "SolteNix could not find that element in " + subject + ".";
            case "window_not_found" -> "SolteNix could not find that window of " + subject + ".";
            case "secure_or_unknown_field", "secure_field" ->
                "SolteNix will not " + act + " a password or unknown field in " + subject + ".";
            case "permission_denied" -> "SolteNix lacks a macOS permission it needs to " + act + " " + subject + ".";
            case "provider_disconnected", "provider_unresponsive", "provider_unavailable", "provider_not_found" ->
                "The SolteNix desktop helper is not responding, so it could not " + act + " " + subject + ".";
            default -> "SolteNix could not " + act + " " + subject + " (" + reason + ").";
        };
        // For example, reason secure_field, action null and subject Notes give "SolteNix will not
        // use a password or unknown field in Notes. [code]".
        return sentence + " [" + code + "]";
    }
}
