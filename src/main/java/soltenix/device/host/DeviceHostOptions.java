package soltenix.device.host;

import java.nio.file.Path;
import java.util.Arrays;

import org.json.JSONObject;

/** How the device host runs. Host arguments: --runtime-data-root=DIR and --archive-root=DIR. */
public final class DeviceHostOptions {
    /** The bridge port when none is given; the native-messaging host looks for the host there too. */
    public static final int DEFAULT_BRIDGE_PORT = 47_831;
    private static final String RUNTIME_DATA_ROOT = "--runtime-data-root=";
    private static final String ARCHIVE_ROOT = "--archive-root=";

    public Path recorderRoot;
    public Path applicationsRoot;
    public boolean fixtureAi;
    public Path archiveRoot;
    public boolean noUi;
    public String toolbarMode;
    public int bridgePort = DEFAULT_BRIDGE_PORT;
    /** Defaults to recorderRoot/runtime when no host argument names it. */
    public Path runtimeDataRoot;

    /** The arguments without the host arguments, for the recorder's own parser. */
    public static String[] stripHostArguments(String[] args) {
        return args == null ? null : Arrays.stream(args)
            .filter(arg -> arg == null || !(arg.trim().startsWith(RUNTIME_DATA_ROOT) || arg.trim().startsWith(ARCHIVE_ROOT)))
            .toArray(String[]::new);
    }

    public void applyHostArguments(String[] args) {
        for (String raw : args == null ? new String[0] : args) {
            String arg = raw == null ? "" : raw.trim();
            if (arg.startsWith(RUNTIME_DATA_ROOT)) {
                runtimeDataRoot = Path.of(arg.substring(RUNTIME_DATA_ROOT.length())).toAbsolutePath().normalize();
            } else if (arg.startsWith(ARCHIVE_ROOT)) {
                archiveRoot = Path.of(arg.substring(ARCHIVE_ROOT.length())).toAbsolutePath().normalize();
            }
        }
        if (runtimeDataRoot == null && recorderRoot != null) {
            runtimeDataRoot = recorderRoot.resolve("runtime");
        }
    }

    JSONObject describe() {
        return new JSONObject().put("recorderRoot", text(recorderRoot))
            .put("applicationsRoot", text(applicationsRoot)).put("fixtureAi", fixtureAi)
            .put("archiveRoot", text(archiveRoot)).put("noUi", noUi).put("toolbarMode", toolbarMode)
            .put("bridgePort", bridgePort).put("runtimeDataRoot", text(runtimeDataRoot));
    }

    private static Object text(Path path) {
        return path == null ? JSONObject.NULL : path.toString();
    }
}
