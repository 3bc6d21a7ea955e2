/*
 * Decides whether the macOS desktop operations can run by asking the automation helper for its
 * capabilities on a background task and turning the reported Accessibility permission into an
 * Availability value. Callers start the probe with startProbe, then bound their wait with
 * awaitProbe. awaitProbe turns a late, interrupted or failed probe into an unavailable result
 * without cancelling the probe itself. Availability carries a ready flag, a machine code and, when
 * not ready, the sentence shown to the user.
 */
package soltenix.platform.macos.runtime;

import soltenix.interfaces.util.FailureDiagnostics;
import soltenix.platform.macos.automation.MacosAutomationException;
import soltenix.platform.macos.automation.MacosAutomationProviderManager;

import java.time.Duration;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

/** Whether the macOS desktop operations can run, found by probing the automation helper. */
public final class MacosInteractiveOperations {
    /**
     * Shown only when the helper reports Accessibility as denied; the wording names both titles
     * the settings app has had.
     */
    private static final String ACCESSIBILITY_ACTION = "SolteNix needs permission to control your Mac. Open System "
        + "Settings (System Preferences on older macOS) > Privacy & Security > Accessibility, turn on SolteNix, "
        + "then try again.";

    private MacosInteractiveOperations() {
    }

    /** Starts the helper in the background and reads its capabilities; it outlasts the host's startup wait. */
    public static CompletableFuture<Availability> startProbe() {
        // supplyAsync without an executor runs on the common ForkJoinPool, so the thread that
        // starts the probe is not held while the helper starts.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The two-minute timeout is far longer than a typical awaitProbe wait, so the
                // future can still complete after awaitProbe has already returned
                // provider_start_timeout.
                JSONObject permissions = MacosAutomationProviderManager.getInstance().getClient()
                    .invoke("capabilities", new JSONObject(), Duration.ofMinutes(2)).optJSONObject("permissions");
                Object accessibility = permissions == null ? null : permissions.opt("accessibility");
                if ("granted".equals(accessibility)) {
                    return new Availability(true, "ready", null);
                }
                // There are three outcomes: granted is ready, denied asks the user to grant
                // Accessibility, and anything else, including a missing permissions object, is
                // provider_unavailable.
                return "denied".equals(accessibility)
                    ? Availability.unavailable("accessibility_required", ACCESSIBILITY_ACTION)
                    : Availability.unavailable("provider_unavailable",
                        "The macOS automation helper did not report its Accessibility permission.");
            } catch (MacosAutomationException failure) {
                // The exception's own code and message become the result, so a helper start
                // failure keeps its specific code instead of a generic one.
                return Availability.unavailable(failure.getCode(), failure.getMessage());
            }
        });
    }

    /** The probe's result, or provider_start_timeout when it is not there within the wait. */
    public static Availability awaitProbe(CompletableFuture<Availability> probe, Duration wait) {
        try {
            // Example: a wait of 5 seconds becomes get(5000, MILLISECONDS); a probe finishing at 6
            // seconds gives provider_start_timeout here, while the probe itself keeps running.
            return probe.get(wait.toMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException late) {
            return Availability.unavailable("provider_start_timeout",
                "The macOS automation helper is still starting; desktop automation follows when it is ready.");
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so the caller's thread still sees the interrupt after
            // this method returns a result.
            Thread.currentThread().interrupt();
            return Availability.unavailable("provider_start_timeout", "Stopped waiting for the macOS automation helper.");
        } catch (ExecutionException failure) {
            // A runtime failure other than MacosAutomationException thrown inside the probe
            // arrives wrapped here, and its cause is described.
            return Availability.unavailable("provider_unavailable", FailureDiagnostics.describe(failure.getCause()));
        }
    }

    public static Set<String> operationTypes() {
        return Set.of("mac.element.get", "mac.element.wait", "mac.element.click", "mac.element.input");
    }

    /** Ready, or unavailable with a code and the sentence telling the user what to do. */
    public static final class Availability {
        private final boolean ready;
        private final String code;
        private final String recommendedAction;

        private Availability(boolean ready, String code, String recommendedAction) {
            this.ready = ready;
            this.code = code;
            this.recommendedAction = recommendedAction;
        }

        public static Availability unavailable(String code, String message) {
            return new Availability(false, code, message);
        }

        public boolean isReady() {
            return ready;
        }

        public String getCode() {
            return code;
        }

        public String getRecommendedAction() {
            return recommendedAction;
        }
    }
}
