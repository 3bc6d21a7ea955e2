package soltenix.interfaces.util;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/** One-line descriptions of failures, and removal of secrets from such lines. */
public final class FailureDiagnostics {
    private FailureDiagnostics() {
    }

    /** The failure's type and message, followed by each cause's, e.g. "IOException: x; caused by ...". */
    public static String describe(Throwable failure) {
        StringBuilder text = new StringBuilder();
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable current = failure; current != null && seen.add(current); current = current.getCause()) {
            if (text.length() > 0) {
                text.append("; caused by ");
            }
            text.append(current.getClass().getSimpleName());
            if (current.getMessage() != null) {
                text.append(": ").append(current.getMessage());
            }
        }
        return text.toString();
    }

    /** Replaces every occurrence of each non-empty secret with "[redacted]". */
    public static String redact(String text, List<String> secrets) {
        String result = text;
        for (String secret : secrets) {
            if (secret != null && !secret.isEmpty()) {
                result = result.replace(secret, "[redacted]");
            }
        }
        return result;
    }
}
