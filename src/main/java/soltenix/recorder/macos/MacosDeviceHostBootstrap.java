/*
 * Supplies the macOS side of the device host platform. Construction registers the browser bridge
 * helper and, when a helper location is configured, starts a background probe of the automation
 * helper. That probe's completion also sets the static exclusionSupport flag, which the
 * protected-window provider reports through isAdvertised. interactiveRuntime waits a bounded time
 * on the probe, and only after a startup timeout does it also return a stage that mounts again
 * with the late result. Helper-dependent answers fall back to an unavailable or null result when
 * no helper location is configured.
 */
package soltenix.recorder.macos;

import soltenix.connection.host.PlatformEgressPolicy;
import soltenix.device.host.DeviceHostOptions;
import soltenix.device.host.DeviceHostPlatform;
import soltenix.device.host.InteractiveCaptureAdmission;
import soltenix.device.host.InteractiveRuntimeMount;
import soltenix.device.host.capture.ProtectedWindowExclusionProvider;
import soltenix.device.host.capture.ShellWindowRegistry;
import soltenix.device.host.interactive.InteractiveRuntimeIntegration;
import soltenix.platform.macos.MacosRuntimeProvider;
import soltenix.platform.macos.automation.MacosAutomationProviderManager;
import soltenix.platform.macos.automation.MacosCaptureExclusionClient;
import soltenix.platform.macos.runtime.MacosInteractiveOperations;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

public final class MacosDeviceHostBootstrap implements DeviceHostPlatform {
    @Override
    public PlatformEgressPolicy localPluginEgressPolicy() {
        return PlatformEgressPolicy.localDesktop();
    }

    @Override
    public LocalPluginComposition localPluginComposition(
        final Path base, final Path archive, final String origin, final long bridgePort,
        final java.util.function.BooleanSupplier openWindowLeaseHeld
    ) throws IOException {
        // Tags the composition with the fixed platform name macos and passes every other argument
        // through unchanged.
        return new LocalPluginComposition(base, archive, origin, "macos", bridgePort, openWindowLeaseHeld);
    }

    /**
     * Resolves the configured data root to an absolute, normalized path; a null root fails at once
     * with a NullPointerException carrying the message.
     */
    public static Path runtimeDataRoot(final DeviceHostOptions options) {
        return java.util.Objects.requireNonNull(options.runtimeDataRoot, "Runtime data root is required")
            .toAbsolutePath().normalize();
    }

    /** Upper bound on waiting for the background helper probe. */
    static final java.time.Duration HELPER_STARTUP_WAIT = java.time.Duration.ofSeconds(15);

    /** System property naming the automation helper. */
    static final String HELPER_PROPERTY = "soltenix.macos.automation.helper";

    /** Heartbeat interval handed to the desktop capture lifecycle. */
    static final long CAPTURE_HEARTBEAT_MS = 3_000;

    private final MacosRuntimeProvider provider = new MacosRuntimeProvider();
    private final MacosCaptureExclusionClient exclusions = new MacosCaptureExclusionClient();
    /**
     * Completes with the helper availability; it is built once in the constructor and read by
     * interactiveRuntime.
     */
    private final CompletableFuture<MacosInteractiveOperations.Availability> probe;
    /**
     * Static and three-valued: null until a probe completes normally, then true or false. It is
     * shared by every instance in the JVM.
     */
    private static volatile Boolean exclusionSupport;

    /**
     * Adapts the host's protected-window contract onto the macOS exclusion client, converting
     * window records where needed.
     */
    private final ProtectedWindowExclusionProvider protectedWindows = new ProtectedWindowExclusionProvider() {
        @Override
        public boolean isSupported() {
            // Without a helper location the client is never asked, unlike isAdvertised, which only
            // reads the value cached by the probe.
            if (!helperConfigured()) {
                return false;
            }
            // A client failure is logged and reported as unsupported rather than thrown to the
            // caller.
            try {
                return exclusions.isSupported();
            } catch (RuntimeException unavailable) {
                soltenix.core.logging.Log.warn(
                    "MacosDeviceHostBootstrap", "Failure: %s",
                    soltenix.interfaces.util.FailureDiagnostics.describe(unavailable)
                );
                return false;
            }
        }

        @Override
        public boolean isAdvertised() {
            // Boolean.TRUE.equals reads a still-null flag as false instead of failing on unboxing.
            return Boolean.TRUE.equals(exclusionSupport);
        }

        @Override
        public void replace(
            final String task, final long generation, final Instant replyDeadline,
            final List<ProtectedWindowExclusionProvider.Window> windows
        ) {
            // Copies each host window field by field into the client's own Window type, keeping
            // the list order.
            exclusions.replace(task, generation, replyDeadline, windows.stream()
                .map(w -> new MacosCaptureExclusionClient.Window(
                    w.getId(), w.getGeneration(), w.getNativeHandle(), w.getKind()))
                .collect(Collectors.toList()));
        }

        @Override
        public void verify(final String task) {
            exclusions.verify(task);
        }

        @Override
        public void clear(final String task) {
            exclusions.clear(task);
        }
    };

    public MacosDeviceHostBootstrap() {
        // Uses the packaged bridge helper and the home directory from the user.home system
        // property.
        this(MacosNativeMessagingRegistrar.packagedHelper(), Path.of(System.getProperty("user.home")));
    }

    /**
     * Package-private so the helper path and home can be supplied directly; a null helper skips
     * registration. Without a configured helper location the probe is an already completed
     * unavailable result with code provider_not_found.
     */
    MacosDeviceHostBootstrap(final Path nativeMessagingHelper, final Path home) {
        // Registration runs before any probe starts; its returned paths are discarded and its
        // failures are only printed.
        refreshNativeMessaging(nativeMessagingHelper, home);
        if (helperConfigured()) {
            // The automation manager is only touched when a helper location is configured, here as
            // in close.
            MacosAutomationProviderManager.getInstance().recoverExplorationHelperOnExit();
        }
        // Probe the helper in the background.
        probe = helperConfigured()
            ? MacosInteractiveOperations.startProbe().thenApply(a -> {
                // Resolve the exclusion capability once the probe has completed.
                if (a.isReady()) {
                    // Runs when the probe completes; until then exclusionSupport stays null, so
                    // isAdvertised reads false meanwhile.
                    try {
                        exclusionSupport = exclusions.isSupported();
                    } catch (RuntimeException unavailable) {
                        soltenix.core.logging.Log.warn(
                            "MacosDeviceHostBootstrap", "Failure: %s",
                            soltenix.interfaces.util.FailureDiagnostics.describe(unavailable)
                        );
                        // A failing capability check counts as no support, so a normally completed
                        // probe never leaves the flag null.
                        exclusionSupport = false;
                    }
                } else {
                    // A helper that is not ready also settles the flag to false without asking the
                    // client.
                    exclusionSupport = false;
                }
                // The availability passes through unchanged, so anyone waiting on probe sees the
                // probe's own result.
                return a;
            })
            : CompletableFuture.completedFuture(MacosInteractiveOperations.Availability.unavailable(
                "provider_not_found",
                "This SolteNix build has no macOS automation helper; desktop automation is unavailable."));
    }

    /**
     * True when a helper location was supplied at all, through the system property or the
     * environment, however good it turns out to be.
     */
    static boolean helperConfigured() {
        // The system property wins and the environment variable is only its default. Example:
        // property unset and environment value of only spaces gives false, because a blank value
        // counts as not configured.
        String configured = System.getProperty(HELPER_PROPERTY,
            System.getenv("SOLTENIX_MACOS_AUTOMATION_HELPER"));
        return configured != null && !configured.isBlank();
    }

    /**
     * Registers the browser bridge helper; a failure is reported and yields no registered paths.
     */
    static List<Path> refreshNativeMessaging(final Path helper, final Path home) {
        // A null helper registers nothing and yields an empty list.
        if (helper == null) {
            return List.of();
        }
        try {
            return MacosNativeMessagingRegistrar.install(helper, home);
        } catch (IOException | RuntimeException error) {
            System.err.println(
                "Unable to register the browser bridge helper: " + error.getMessage());
            return List.of();
        }
    }

    @Override
    public soltenix.platform.jvm.JvmPlatformRuntimeProvider runtimeProvider() {
        return provider;
    }

    @Override
    public boolean supportsHostedAi() {
        return true;
    }

    @Override
    public soltenix.exploration.session.ExplorationPlatform[] nativeExplorationAdapters() {
        // Returns a new one-element adapter array on every call.
        return new soltenix.exploration.session.ExplorationPlatform[]{new MacosExplorationPlatform()};
    }

    @Override
    public void restartDesktopExplorationProvider() {
        MacosAutomationProviderManager.getInstance().restartExplorationHelper();
    }

    @Override
    public soltenix.device.host.ai.inspect.LiveUiInspector liveUiInspector() {
        // Without a helper location the inspector is the unavailable one, carrying the explanatory
        // message.
        return helperConfigured() ? new MacosLiveUiInspector()
            : soltenix.device.host.ai.inspect.LiveUiInspector.unavailable(
                "This SolteNix build has no macOS automation helper.");
    }

    @Override
    public String defaultAccountApiUrl() {
        // Fixed account API base address for this platform.
        return "https://app.vendor.example";
    }

    @Override
    public ProtectedWindowExclusionProvider protectedWindowExclusions() {
        return protectedWindows;
    }

    @Override
    public soltenix.recorder.core.RecorderCaptureLifecycleFactory captureLifecycleFactory() {
        // Without a configured helper there is no capture backend.
        if (!helperConfigured()) {
            return null;
        }
        // Each call of the factory builds a new desktop lifecycle for the given store, backed by
        // the shared automation manager and the three-second heartbeat.
        return store -> new soltenix.recorder.core.desktop.DesktopRecorderCaptureLifecycle(
            store,
            new MacosCaptureBackend(MacosAutomationProviderManager.getInstance()),
            CAPTURE_HEARTBEAT_MS
        );
    }

    /**
     * May block the calling thread for up to fifteen seconds while the probe is still running.
     */
    @Override
    public InteractiveRuntimeMount interactiveRuntime(
        final InteractiveCaptureAdmission admission, final ShellWindowRegistry shellWindows
    ) {
        // A bounded wait on the background probe.
        MacosInteractiveOperations.Availability availability =
            MacosInteractiveOperations.awaitProbe(probe, HELPER_STARTUP_WAIT);
        // Only a startup timeout can still change the answer, so only then remount once the
        // probe completes.
        CompletionStage<InteractiveRuntimeMount> upgrade = availability.isReady()
            || !"provider_start_timeout".equals(availability.getCode())
            ? null
            : probe.thenApply(late -> mount(late, admission, null));
        // Example: a ready result or code provider_not_found gives a null upgrade and a final
        // mount; code provider_start_timeout gives the current unavailable mount plus a stage that
        // mounts again with the late availability and no further upgrade.
        return mount(availability, admission, upgrade);
    }

    static InteractiveRuntimeMount mount(
        final MacosInteractiveOperations.Availability availability, final InteractiveCaptureAdmission admission,
        final CompletionStage<InteractiveRuntimeMount> upgrade
    ) {
        // An unavailable capability registers no macOS operations.
        boolean macosReady = availability.isReady();
        // The capture permit carries the exclusion owner generation alongside the held permit.
        soltenix.platform.macos.trace.MacosTraceEvidenceAdapter macosEvidenceAdapter =
            macosReady
            ? new soltenix.platform.macos.trace.MacosTraceEvidenceAdapter(taskId -> {
                // Windows are opened only when the adapter asks for a task's permit, and the
                // exclusion owner generation is read from that same permit.
                InteractiveRuntimeIntegration.CapturePermit permit = admission.openWindows(taskId);
                return new soltenix.platform.macos.trace.MacosTraceEvidenceAdapter.CapturePermit(
                    permit.getExclusionOwnerGeneration(), permit);
            })
            : null;
        // Built whether or not macOS is ready, so browser operation types are registered in every
        // case.
        soltenix.browser.trace.BrowserTraceEvidenceAdapter browserEvidenceAdapter =
            new soltenix.browser.trace.BrowserTraceEvidenceAdapter(
                taskId -> new soltenix.browser.trace.BrowserTraceEvidenceAdapter.CapturePermit(admission.openBrowser(taskId))
            );
        // The availability code and recommended action are passed through even when macOS is
        // ready.
        return new InteractiveRuntimeMount(
            macosReady ? MacosInteractiveOperations.operationTypes() : Set.of(),
            soltenix.browser.executor.BrowserInteractiveOperations.operationTypes(),
            macosEvidenceAdapter,
            browserEvidenceAdapter,
            availability.getCode(),
            availability.getRecommendedAction(),
            upgrade
        );
    }

    @Override
    public void close() {
        // Without a configured helper there is no manager to close.
        if (helperConfigured()) {
            MacosAutomationProviderManager.getInstance().close();
        }
    }
}
