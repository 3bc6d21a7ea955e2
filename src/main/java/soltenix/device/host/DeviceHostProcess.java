/*
 * Runs the device host: it takes the platform, mounts the platform's interactive runtime and
 * serves a loopback HTTP bridge where each POST to /rpc carries a JSON method and params. call
 * dispatches each method to inspection, exploration, desktop recording, shell-window or
 * interactive-capture handlers, and rpc wraps the result or failure in an ok/result or ok/error
 * envelope. Open explorations and recordings stay in concurrent maps, keyed by job and recording
 * id, between calls. The mount field is replaced whenever an upgrade completes. close stops the
 * server, ends each open recording and exploration, and then closes the platform.
 */
package soltenix.device.host;

import soltenix.device.host.ai.inspect.LiveUiInspector;
import soltenix.device.host.capture.ProtectedWindowExclusionProvider;
import soltenix.device.host.capture.ShellWindowRegistry;
import soltenix.device.host.interactive.InteractiveRuntimeIntegration.CapturePermit;
import soltenix.exploration.session.DescribeProfile;
import soltenix.exploration.session.ExplorationError;
import soltenix.exploration.session.ExplorationPlatform;
import soltenix.exploration.session.ExplorationSession;
import soltenix.exploration.session.ExplorationSessionCore;
import soltenix.exploration.session.ExplorationTarget;
import soltenix.interfaces.util.FailureDiagnostics;
import soltenix.platform.macos.automation.MacosAutomationException;
import soltenix.recorder.core.RecorderCaptureLifecycleFactory;
import soltenix.recorder.core.desktop.DesktopCaptureBackend.CaptureScope;
import soltenix.recorder.core.desktop.DesktopRecorderCaptureLifecycle;
import soltenix.recorder.macos.MacosDeviceHostBootstrap;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The running device host: the platform, its interactive runtime and the loopback /rpc bridge. */
public final class DeviceHostProcess implements AutoCloseable {
    /**
     * The default approval lifetime for an exploration, 300,000 ms or five minutes, used when a
     * request gives no approvalLifetimeMillis.
     */
    private static final long APPROVAL_LIFETIME_MILLIS = 300_000;

    private final DeviceHostOptions options;
    private final DeviceHostPlatform platform;
    /**
     * This registry is shared: shell.windows requests write it, and the admission reads it when a
     * capture excludes the host's windows.
     */
    private final ShellWindowRegistry shellWindows = new ShellWindowRegistry();
    private final InteractiveCaptureAdmission admission;
    /**
     * Exchanges are handled on pooled threads, so the open explorations and recordings sit in
     * concurrent maps.
     */
    private final Map<String, Exploration> explorations = new ConcurrentHashMap<>();
    private final Map<String, Recording> recordings = new ConcurrentHashMap<>();
    /**
     * The server hands each exchange to this cached pool, so handlers can run in parallel.
     */
    private final ExecutorService requests = Executors.newCachedThreadPool();
    private HttpServer server;
    private DeviceHostPlatform.LocalPluginComposition composition;
    /**
     * Volatile because an upgrade callback can replace the mount on another thread while requests
     * read it.
     */
    private volatile InteractiveRuntimeMount mount;
    /**
     * Read and written only inside the synchronized close.
     */
    private boolean closed;

    private record Exploration(ExplorationSession session, ExplorationSessionCore core) {
    }

    private record Recording(DesktopRecorderCaptureLifecycle lifecycle, CapturePermit permit, Path store) {
    }

    /** A request the host refuses, with the code the caller acts on. */
    private static final class RpcError extends RuntimeException {
        /**
         * Sent back as error.code in the rpc envelope.
         */
        private final String code;
        private final JSONObject details;

        RpcError(String code, String message, JSONObject details) {
            super(message);
            this.code = code;
            this.details = details;
        }
    }

    private DeviceHostProcess(DeviceHostOptions options, DeviceHostPlatform platform) {
        this.options = options;
        this.platform = platform;
        // The admission is built from the platform's exclusion provider here, so the platform must
        // already be usable when it is passed in.
        this.admission = new InteractiveCaptureAdmission(platform.protectedWindowExclusions(), shellWindows);
    }

    /** Starts the host; it serves until closed, and closes the platform when the JVM shuts down. */
    public static DeviceHostProcess run(DeviceHostOptions options, Supplier<? extends DeviceHostPlatform> platform)
            throws IOException {
        // The platform supplier is called once, and the process owns the instance from then on.
        DeviceHostProcess host = new DeviceHostProcess(options, platform.get());
        try {
            host.start();
        } catch (IOException | RuntimeException failure) {
            // A failed start still has to release whatever it bound, such as the server socket and
            // the platform, before the failure is rethrown.
            host.close();
            throw failure;
        }
        // The shutdown hook is registered only after a successful start; close is idempotent, so
        // an explicit close plus the hook is harmless.
        Runtime.getRuntime().addShutdownHook(new Thread(host::close, "device-host-shutdown"));
        return host;
    }

    private void start() throws IOException {
        // The server is created first because address() and port() read its bound address, and the
        // composition below needs both. It listens on loopback only, and a bridgePort of 0 would
        // take an ephemeral port that port() then reports.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), options.bridgePort), 0);
        // Plug-ins are composed under the runtime data root's plugins folder. The lease check is
        // passed as a method reference, so the composition reports live state.
        composition = platform.localPluginComposition(MacosDeviceHostBootstrap.runtimeDataRoot(options)
            .resolve("plugins"), options.archiveRoot, address(), port(), admission::windowLeaseHeld);
        // The runtime is mounted before server.start, so every request finds a mount.
        mount(platform.interactiveRuntime(admission, shellWindows));
        server.createContext("/rpc", this::rpc);
        // Any path other than "/" gets the same page with status 404.
        server.createContext("/", exchange -> reply(exchange, exchange.getRequestURI().getPath().equals("/") ? 200 : 404,
            "text/html", "<!doctype html><title>SolteNix device host</title><p>The SolteNix device host is running."
                + " Its bridge answers POST /rpc.</p>"));
        server.setExecutor(requests);
        server.start();
        System.out.println("SolteNix device host listening on " + address() + "/");
        if (!options.noUi) {
            openBrowser();
        }
    }

    /**
     * Installs a mount and, if it has an upgrade stage, re-enters itself when that stage
     * completes, following a chain of upgrades until a mount has none. A stage that completes
     * exceptionally leaves the current mount in place, because thenAccept does not run.
     */
    private void mount(InteractiveRuntimeMount next) {
        mount = next;
        if (next.upgrade != null) {
            next.upgrade.thenAccept(this::mount);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private String address() {
        return "http://127.0.0.1:" + port();
    }

    private void openBrowser() {
        try {
            // Opens the page only where AWT desktop browsing is supported; otherwise, or after a
            // failure, it prints the URL for the user.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(address() + "/"));
                return;
            }
        } catch (IOException | RuntimeException failure) {
            System.err.println("Unable to open the browser: " + FailureDiagnostics.describe(failure));
        }
        System.out.println("Open " + address() + "/ in your browser.");
    }

    private void rpc(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "text/plain", "POST a JSON request to /rpc.");
            return;
        }
        JSONObject answer;
        // A missing params object becomes an empty one. A missing method makes getString throw
        // JSONException, which is answered as invalid_params.
        try (InputStream body = exchange.getRequestBody()) {
            JSONObject request = new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8));
            JSONObject params = request.optJSONObject("params");
            answer = new JSONObject().put("ok", true)
                .put("result", call(request.getString("method"), params == null ? new JSONObject() : params));
        } catch (ExplorationError failure) {
            answer = error(failure.code(), failure.getMessage(), failure.details());
        } catch (MacosAutomationException failure) {
            answer = error(failure.getCode(), failure.getMessage(), failure.getDetails());
        } catch (RpcError failure) {
            answer = error(failure.code, failure.getMessage(), failure.details);
        } catch (JSONException | IllegalArgumentException failure) {
            answer = error("invalid_params", failure.getMessage(), null);
        } catch (Exception failure) {
            answer = error("internal_error", FailureDiagnostics.describe(failure), null);
        }
        reply(exchange, 200, "application/json", answer.toString());
    }

    private static JSONObject error(String code, String message, JSONObject details) {
        // String.valueOf turns a null message into the text "null" rather than omitting the field.
        JSONObject error = new JSONObject().put("code", code).put("message", String.valueOf(message));
        if (details != null) {
            error.put("details", details);
        }
        return new JSONObject().put("ok", false).put("error", error);
    }

    private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
        // The length sent is the UTF-8 byte count, not the character count; "é" is one character
        // but two bytes.
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object call(String method, JSONObject params) throws Exception {
        return switch (method) {
            case "status" -> status();
            case "activate" -> {
                if (!options.noUi) {
                    openBrowser();
                }
                yield new JSONObject().put("activated", true).put("url", address() + "/");
            }
            case "inspect.windows" -> new JSONObject().put("windows", inspector().windows());
            case "inspect.tree" -> {
                JSONObject locator = params.getJSONObject("locator");
                // Without a limit, the tree walk stops at depth 8 and 200 nodes.
                int maxDepth = params.optInt("maxDepth", 8);
                int maxNodes = params.optInt("maxNodes", 200);
                // The strict tree takes no offscreen flag; includeOffscreen applies only to the
                // regular tree.
                yield params.optBoolean("strict") ? inspector().strictTree(locator, maxDepth, maxNodes)
                    : inspector().tree(locator, maxDepth, maxNodes, params.optBoolean("includeOffscreen"));
            }
            case "exploration.availability" -> new JSONObject()
                .put("availability", explorer().availability(target(params)).name());
            case "exploration.profile" -> profile(explorer().profile(target(params)));
            case "exploration.open" -> openExploration(params);
            // Needs a jobId and an op; a missing request object is sent as an empty one.
            case "exploration.execute" -> exploration(params).session()
                .execute(params.getString("op"), params.optJSONObject("request", new JSONObject()));
            case "exploration.approve" -> {
                // valueDigest is optional and is passed as null when absent.
                exploration(params).core().approve(params.getString("subject"), params.optString("valueDigest", null));
                yield new JSONObject().put("approved", true);
            }
            case "exploration.close" -> closeExploration(params);
            case "exploration.restart" -> {
                // After the restart, the answer reports the inspector's unavailable reason, or
                // JSON null when the inspector is ready.
                platform.restartDesktopExplorationProvider();
                yield new JSONObject().put("restarted", true)
                    .put("unavailableReason", Objects.requireNonNullElse(platform.liveUiInspector().unavailableReason(),
                        JSONObject.NULL));
            }
            case "capture.start" -> startCapture(params);
            case "capture.stop" -> stopCapture(params.getString("recordingId"));
            case "shell.windows" -> shellWindows(params.optJSONArray("windows"));
            case "interactive.capture" -> interactiveCapture(params.getString("kind"), params.getString("taskId"));
            default -> throw new RpcError("unknown_method", "No method " + method + ".", null);
        };
    }

    private JSONObject status() throws IOException {
        // The volatile field is read once, so every value reported comes from the same mount even
        // if an upgrade lands mid-request.
        InteractiveRuntimeMount current = mount;
        ProtectedWindowExclusionProvider exclusions = platform.protectedWindowExclusions();
        // composition.describe re-reads composition.json, which is why status can throw
        // IOException.
        return new JSONObject()
            .put("egressPolicy", new JSONObject().put("name", platform.localPluginEgressPolicy().name())
                .put("allowedHosts", platform.localPluginEgressPolicy().allowedHosts()))
            .put("composition", composition.describe())
            .put("runtimeProvider", platform.runtimeProvider().describe())
            .put("supportsHostedAi", platform.supportsHostedAi())
            .put("defaultAccountApiUrl", platform.defaultAccountApiUrl())
            .put("interactive", new JSONObject().put("code", current.code)
                .put("recommendedAction", Objects.requireNonNullElse(current.recommendedAction, JSONObject.NULL))
                .put("macosOperationTypes", new JSONArray(current.macosOperationTypes.stream().sorted().toList()))
                .put("browserOperationTypes", new JSONArray(current.browserOperationTypes.stream().sorted().toList()))
                .put("macosEvidence", current.macosEvidence != null)
                .put("browserEvidence", current.browserEvidence != null)
                .put("upgradePending", current.upgrade != null))
            .put("protectedWindows", new JSONObject().put("isSupported", exclusions.isSupported())
                .put("isAdvertised", exclusions.isAdvertised()))
            .put("options", options.describe());
    }

    private LiveUiInspector inspector() {
        LiveUiInspector inspector = platform.liveUiInspector();
        String reason = inspector.unavailableReason();
        // A non-null reason means the inspector cannot serve, and that reason becomes the error
        // message.
        if (reason != null) {
            throw new RpcError("inspector_unavailable", reason, null);
        }
        return inspector;
    }

    private ExplorationPlatform explorer() {
        // Only the first adapter is ever used; an empty array becomes exploration_unavailable.
        ExplorationPlatform[] adapters = platform.nativeExplorationAdapters();
        if (adapters.length == 0) {
            throw new RpcError("exploration_unavailable", "This platform has no exploration adapter.", null);
        }
        return adapters[0];
    }

    private ExplorationTarget target(JSONObject params) {
        // The device parameter is optional and is passed as null when absent.
        return new ExplorationTarget(explorer().platform(), params.optString("device", null));
    }

    private static JSONObject profile(DescribeProfile profile) throws IOException {
        JSONArray references = new JSONArray();
        for (String path : profile.references()) {
            // The leading "/" makes the path absolute on the classpath. A reference without a
            // resource is reported with null text, not as a failure.
            try (InputStream text = DeviceHostProcess.class.getResourceAsStream("/" + path)) {
                references.put(new JSONObject().put("path", path)
                    .put("text", text == null ? JSONObject.NULL : new String(text.readAllBytes(), StandardCharsets.UTF_8)));
            }
        }
        return new JSONObject().put("prefix", profile.prefix()).put("operationTypes", profile.operationTypes())
            .put("references", references).put("mode", profile.mode()).put("facts", profile.facts());
    }

    private JSONObject openExploration(JSONObject params) throws Exception {
        // Each exploration gets its own core under runtimeDataRoot/exploration with a random UUID
        // job id.
        ExplorationSessionCore core = new ExplorationSessionCore(
            MacosDeviceHostBootstrap.runtimeDataRoot(options).resolve("exploration"), UUID.randomUUID().toString(),
            params.optLong("approvalLifetimeMillis", APPROVAL_LIFETIME_MILLIS));
        try {
            ExplorationSession session = explorer().open(target(params),
                params.optJSONObject("describe", new JSONObject()), core);
            // The job is registered only after the adapter has opened successfully.
            explorations.put(core.jobId(), new Exploration(session, core));
            return new JSONObject().put("jobId", core.jobId()).put("folder", core.folder().toString())
                .put("view", session.view());
        } catch (Exception failure) {
            // A failed open closes the new core, so nothing is left registered or held.
            core.close();
            throw failure;
        }
    }

    private Exploration exploration(JSONObject params) {
        // A missing jobId throws JSONException from getString and is answered as invalid_params.
        Exploration exploration = explorations.get(params.getString("jobId"));
        if (exploration == null) {
            throw new RpcError("unknown_job", "No open exploration " + params.getString("jobId") + ".", null);
        }
        return exploration;
    }

    private JSONObject closeExploration(JSONObject params) throws Exception {
        Exploration exploration = exploration(params);
        // The job is removed before completion, so even if complete throws, later calls for it get
        // unknown_job.
        explorations.remove(exploration.core().jobId());
        try {
            // The caller's result, an empty object by default, is completed into result.json
            // inside the job folder.
            exploration.session().complete(exploration.core().folder().resolve("result.json"),
                params.optJSONObject("result", new JSONObject()));
        } finally {
            // Session and core are closed whatever complete does.
            exploration.session().close();
            exploration.core().close();
        }
        return new JSONObject().put("closed", true).put("folder", exploration.core().folder().toString());
    }

    private JSONObject startCapture(JSONObject params) throws IOException {
        // A platform without a capture factory answers capture_unavailable.
        RecorderCaptureLifecycleFactory factory = platform.captureLifecycleFactory();
        if (factory == null) {
            throw new RpcError("capture_unavailable", "This SolteNix build cannot record the desktop.", null);
        }
        // The caller may name the recording; otherwise a random UUID is used, and a name already
        // running is refused with capture_active.
        String recordingId = params.optString("recordingId", UUID.randomUUID().toString());
        if (recordings.containsKey(recordingId)) {
            throw new RpcError("capture_active", "Recording " + recordingId + " is already running.", null);
        }
        // With recorderRoot /data and recordingId r1, the store is /data/recordings/r1.
        Path store = options.recorderRoot.toAbsolutePath().normalize().resolve("recordings").resolve(recordingId);
        // The permit is opened before the lifecycle starts, so the host's shell windows are
        // already excluded, and its generation travels in the capture scope.
        CapturePermit permit = admission.openWindows(recordingId);
        DesktopRecorderCaptureLifecycle lifecycle = factory.create(store);
        JSONObject started;
        try {
            started = lifecycle.start(new CaptureScope(params.optJSONObject("captureTarget"), params.optBoolean("mixedMode"),
                params.optBoolean("browserCaptureAvailable"), permit.getExclusionOwnerGeneration()));
        } catch (RuntimeException failure) {
            // A start that throws releases the permit before the failure propagates.
            permit.close();
            throw failure;
        }
        // A start that does not report started also releases the permit. The refusal uses the
        // answer's code, capture_failed by default, and carries the whole answer as details.
        if (!started.optBoolean("started")) {
            permit.close();
            throw new RpcError(started.optString("code", "capture_failed"), started.optString("message"), started);
        }
        // Only a started recording is kept, and stopCapture later releases its permit.
        recordings.put(recordingId, new Recording(lifecycle, permit, store));
        return started.put("recordingId", recordingId)
            .put("exclusionOwnerGeneration", Objects.requireNonNullElse(permit.getExclusionOwnerGeneration(), JSONObject.NULL));
    }

    private JSONObject stopCapture(String recordingId) throws IOException {
        // Removing first means a second stop for the same id gets unknown_recording.
        Recording recording = recordings.remove(recordingId);
        if (recording == null) {
            throw new RpcError("unknown_recording", "No running recording " + recordingId + ".", null);
        }
        try {
            recording.lifecycle().stop();
        } finally {
            // The permit is closed even when stop throws, releasing the lease and the exclusions.
            recording.permit().close();
        }
        JSONArray steps = new JSONArray();
        Path file = recording.store().resolve("steps.jsonl");
        // A missing steps.jsonl yields an empty steps array; each non-blank line is parsed as one
        // JSON object.
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (!line.isBlank()) {
                    steps.put(new JSONObject(line));
                }
            }
        }
        return new JSONObject().put("recordingId", recordingId).put("store", recording.store().toString())
            .put("steps", steps);
    }

    private JSONObject shellWindows(JSONArray windows) {
        // Without a windows array this is a read; with one, the registry is replaced wholesale, so
        // an empty array clears it.
        if (windows != null) {
            List<ProtectedWindowExclusionProvider.Window> current = new ArrayList<>();
            for (int index = 0; index < windows.length(); index++) {
                JSONObject window = windows.getJSONObject(index);
                // id and nativeHandle are required; generation defaults to 0 and kind to "shell".
                current.add(new ProtectedWindowExclusionProvider.Window(window.getString("id"),
                    window.optLong("generation"), window.getLong("nativeHandle"), window.optString("kind", "shell")));
            }
            shellWindows.replace(current);
        }
        JSONArray registered = new JSONArray();
        for (ProtectedWindowExclusionProvider.Window window : shellWindows.windows()) {
            registered.put(new JSONObject().put("id", window.getId()).put("generation", window.getGeneration())
                .put("nativeHandle", window.getNativeHandle()).put("kind", window.getKind()));
        }
        return new JSONObject().put("windows", registered);
    }

    private JSONObject interactiveCapture(String kind, String taskId) {
        InteractiveRuntimeMount current = mount;
        switch (kind) {
            case "desktop" -> {
                if (current.macosEvidence == null) {
                    // When the desktop is not ready, the mount's code becomes the error code and
                    // its recommended action the message.
                    throw new RpcError(current.code, current.recommendedAction, null);
                }
                return current.macosEvidence.capture(taskId).put("taskId", taskId);
            }
            case "browser" -> {
                // The browser permit closes as soon as the answer is built, so the reply reports
                // admission only.
                try (CapturePermit permit = current.browserEvidence.capture(taskId).permit()) {
                    return new JSONObject().put("taskId", taskId).put("admitted", true)
                        .put("exclusionOwnerGeneration",
                            Objects.requireNonNullElse(permit.getExclusionOwnerGeneration(), JSONObject.NULL));
                }
            }
            // This exception is answered as invalid_params.
            default -> throw new IllegalArgumentException("kind must be desktop or browser, not " + kind + ".");
        }
    }

    /** Stops serving, ends open explorations and recordings, and closes the platform. */
    @Override
    public synchronized void close() {
        // The flag plus synchronization make a repeat close, for example from the shutdown hook
        // after an explicit close, a no-op.
        if (closed) {
            return;
        }
        closed = true;
        if (server != null) {
            // The server stops first and without delay, so no new request can open work while the
            // rest is torn down.
            server.stop(0);
        }
        // shutdownNow also interrupts handlers still running.
        requests.shutdownNow();
        // The ids are copied because stopCapture removes entries from the map. A failing stop is
        // logged, and the loop goes on to the rest.
        for (String recordingId : List.copyOf(recordings.keySet())) {
            try {
                stopCapture(recordingId);
            } catch (IOException | RuntimeException failure) {
                System.err.println("Unable to stop recording " + recordingId + ": " + FailureDiagnostics.describe(failure));
            }
        }
        // Explorations are closed without complete, so no result.json is written for them.
        explorations.values().forEach(exploration -> {
            exploration.session().close();
            exploration.core().close();
        });
        explorations.clear();
        // The platform is closed last, after everything built from it has been ended.
        platform.close();
    }
}
