/*
 * Admits captures so the host's own shell windows stay out of them. A desktop admission, where the
 * platform supports exclusions, registers the current shell windows under a fresh generation that
 * expires five seconds out, verifies that registration, and counts an open-window lease. Closing
 * the returned permit drops the lease and clears the task's exclusions. Without support, or for a
 * browser admission, the permit has a null generation and a no-op close.
 */
package soltenix.device.host;

import soltenix.device.host.capture.ProtectedWindowExclusionProvider;
import soltenix.device.host.capture.ShellWindowRegistry;
import soltenix.device.host.interactive.InteractiveRuntimeIntegration.CapturePermit;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Admits captures. A desktop capture first registers the host's shell windows for exclusion under a
 * new generation and holds the open-window lease until its permit is closed.
 */
public final class InteractiveCaptureAdmission {
    private final ProtectedWindowExclusionProvider exclusions;
    private final ShellWindowRegistry shellWindows;
    private final AtomicLong generations = new AtomicLong();
    private final AtomicInteger windowLeases = new AtomicInteger();

    public InteractiveCaptureAdmission(ProtectedWindowExclusionProvider exclusions, ShellWindowRegistry shellWindows) {
        this.exclusions = exclusions;
        this.shellWindows = shellWindows;
    }

    public CapturePermit openWindows(String task) {
        if (!exclusions.isSupported()) {
            return new CapturePermit(null, () -> { });
        }
        // Generations increase per admission, 1 then 2 and so on, so each exclusion set is
        // distinguishable.
        long generation = generations.incrementAndGet();
        exclusions.replace(task, generation, Instant.now().plusSeconds(5), shellWindows.windows());
        exclusions.verify(task);
        // The lease is counted only after the exclusions are verified.
        windowLeases.incrementAndGet();
        return new CapturePermit(generation, () -> {
            windowLeases.decrementAndGet();
            exclusions.clear(task);
        });
    }

    public CapturePermit openBrowser(String task) {
        return new CapturePermit(null, () -> { });
    }

    public boolean windowLeaseHeld() {
        // Two open permits give a count of 2; after one closes the lease is still held, and it is
        // released only at 0.
        return windowLeases.get() > 0;
    }
}
