package soltenix.platform.macos.automation;

import soltenix.interfaces.util.FailureDiagnostics;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;

/**
 * Owns the one helper process of this JVM. The helper is found through the system property
 * soltenix.macos.automation.helper, else the environment variable SOLTENIX_MACOS_AUTOMATION_HELPER.
 */
public final class MacosAutomationProviderManager {
    private static final MacosAutomationProviderManager INSTANCE = new MacosAutomationProviderManager();

    /** The helper process of a client: its pid and when it started. */
    public record HelperIdentity(long pid, Instant startedAt) {
    }

    private MacosAutomationClient client;
    private boolean exitHookRegistered;

    private MacosAutomationProviderManager() {
    }

    public static MacosAutomationProviderManager getInstance() {
        return INSTANCE;
    }

    /** The open client, starting the helper when there is none. */
    public synchronized MacosAutomationClient getClient() {
        if (client != null && client.isOpen()) {
            return client;
        }
        String helper = System.getProperty("soltenix.macos.automation.helper",
            System.getenv("SOLTENIX_MACOS_AUTOMATION_HELPER"));
        if (helper == null || helper.isBlank()) {
            throw new MacosAutomationException("provider_not_found",
                "No macOS automation helper is configured.", null);
        }
        try {
            Process process = new ProcessBuilder(Path.of(helper.trim()).toAbsolutePath().toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            client = new MacosAutomationClient(process);
            return client;
        } catch (IOException | RuntimeException failure) {
            throw new MacosAutomationException("provider_unavailable",
                "The macOS automation helper could not start: " + FailureDiagnostics.describe(failure), null);
        }
    }

    /** The open client, or null; starts nothing. */
    public synchronized MacosAutomationClient currentClient() {
        return client != null && client.isOpen() ? client : null;
    }

    public synchronized void invalidate(MacosAutomationClient failed) {
        if (failed == null) {
            return;
        }
        failed.close();
        if (failed == client) {
            client = null;
        }
    }

    public HelperIdentity helperIdentity(MacosAutomationClient of) {
        if (of == null) {
            return null;
        }
        ProcessHandle process = of.process();
        return process.info().startInstant().map(start -> new HelperIdentity(process.pid(), start)).orElse(null);
    }

    /** Stops the current helper; the next getClient starts a new one. */
    public synchronized void restartExplorationHelper() {
        invalidate(client);
    }

    /** Registers, once, a shutdown hook that stops the helper when the JVM exits. */
    public synchronized void recoverExplorationHelperOnExit() {
        if (!exitHookRegistered) {
            exitHookRegistered = true;
            Runtime.getRuntime().addShutdownHook(new Thread(this::close, "macos-helper-exit"));
        }
    }

    public synchronized void close() {
        invalidate(client);
    }
}
