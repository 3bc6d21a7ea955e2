/*
 * Declares what an operating system supplies to the device host: egress policy, plug-in
 * composition, runtime provider, exploration adapters, the live UI inspector, window exclusions,
 * capture factory and the interactive runtime mount. The host asks for these while it runs and
 * closes the platform last. LocalPluginComposition writes the plug-in folder's composition.json
 * when it is constructed, and describe reads that file back later.
 */
package soltenix.device.host;

import soltenix.connection.host.PlatformEgressPolicy;
import soltenix.device.host.ai.inspect.LiveUiInspector;
import soltenix.device.host.capture.ProtectedWindowExclusionProvider;
import soltenix.device.host.capture.ShellWindowRegistry;
import soltenix.exploration.session.ExplorationPlatform;
import soltenix.platform.jvm.JvmPlatformRuntimeProvider;
import soltenix.recorder.core.RecorderCaptureLifecycleFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** What an operating system supplies to the device host. */
public interface DeviceHostPlatform extends AutoCloseable {
    PlatformEgressPolicy localPluginEgressPolicy();

    /**
     * Implementations return a LocalPluginComposition, which writes composition.json as its
     * constructor runs, so this call touches the disk and can throw IOException.
     */
    LocalPluginComposition localPluginComposition(Path base, Path archive, String origin, long bridgePort,
        BooleanSupplier openWindowLeaseHeld) throws IOException;

    JvmPlatformRuntimeProvider runtimeProvider();

    boolean supportsHostedAi();

    ExplorationPlatform[] nativeExplorationAdapters();

    void restartDesktopExplorationProvider();

    LiveUiInspector liveUiInspector();

    String defaultAccountApiUrl();

    ProtectedWindowExclusionProvider protectedWindowExclusions();

    /** Null when the platform cannot record. */
    RecorderCaptureLifecycleFactory captureLifecycleFactory();

    /**
     * The returned mount may carry an upgrade stage; the host swaps to whichever mount that stage
     * later completes with.
     */
    InteractiveRuntimeMount interactiveRuntime(InteractiveCaptureAdmission admission, ShellWindowRegistry shellWindows);

    @Override
    void close();

    /** The folder where local plug-ins are composed, described by its composition.json. */
    final class LocalPluginComposition {
        public final Path base;
        public final BooleanSupplier openWindowLeaseHeld;

        /**
         * Creates the folder if needed and overwrites composition.json with origin, platform,
         * bridge port and archive path; a null archive is written as JSON null.
         */
        public LocalPluginComposition(Path base, Path archive, String origin, String platform, long bridgePort,
                BooleanSupplier openWindowLeaseHeld) throws IOException {
            this.base = base;
            this.openWindowLeaseHeld = openWindowLeaseHeld;
            Files.createDirectories(base);
            JSONObject composition = new JSONObject().put("origin", origin).put("platform", platform)
                .put("bridgePort", bridgePort).put("archive", archive == null ? JSONObject.NULL : archive.toString());
            // The JSON is indented by two spaces and ends with a newline.
            Files.writeString(base.resolve("composition.json"), composition.toString(2) + "\n", StandardCharsets.UTF_8);
        }

        /**
         * Re-reads composition.json on each call and adds the base folder and the current lease
         * state, asked of the supplier at that moment; it throws IOException if the file is gone.
         */
        public JSONObject describe() throws IOException {
            return new JSONObject(Files.readString(base.resolve("composition.json"), StandardCharsets.UTF_8))
                .put("base", base.toString()).put("openWindowLeaseHeld", openWindowLeaseHeld.getAsBoolean());
        }
    }
}
