/*
 * Runs the device host under a supervisor. The first stdin line is a JSON object of options, which
 * options turns into DeviceHostOptions, and run starts the host with them. The host stays up until
 * stdin reaches end of file, then closes through try-with-resources; the public entry point then
 * exits the JVM.
 */
package soltenix.device.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.Supplier;

import org.json.JSONObject;

/**
 * The device host under a supervisor: the options arrive as one JSON line on stdin, and the host ends
 * when the supervisor closes stdin.
 */
public final class SupervisedDeviceHost {
    private SupervisedDeviceHost() {
    }

    public static boolean requested(String[] args) {
        // Matches only an argument that is exactly "--supervised".
        return args != null && Arrays.asList(args).contains("--supervised");
    }

    public static void run(Supplier<? extends DeviceHostPlatform> platform) throws IOException {
        run(platform, System.in);
        // Exits with status 0 only after run has returned normally.
        System.exit(0);
    }

    static void run(Supplier<? extends DeviceHostPlatform> platform, InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line = reader.readLine();
        // End of file before any line means no options were sent.
        if (line == null) {
            throw new IOException("The supervisor closed stdin before sending the host options.");
        }
        try (DeviceHostProcess host = DeviceHostProcess.run(options(new JSONObject(line)), platform)) {
            // Everything after the options line is discarded; the loop exists only to block until
            // end of file, after which the host is closed.
            while (reader.read() >= 0) {
                // Waits for the supervisor to close stdin.
            }
        }
    }

    static DeviceHostOptions options(JSONObject json) {
        DeviceHostOptions options = new DeviceHostOptions();
        options.recorderRoot = path(json, "recorderRoot");
        options.applicationsRoot = path(json, "applicationsRoot");
        options.archiveRoot = path(json, "archiveRoot");
        options.runtimeDataRoot = path(json, "runtimeDataRoot");
        options.fixtureAi = json.optBoolean("fixtureAi");
        options.noUi = json.optBoolean("noUi");
        // The toolbar mode defaults to "browser".
        options.toolbarMode = json.optString("toolbarMode", "browser");
        options.bridgePort = json.optInt("bridgePort", DeviceHostOptions.DEFAULT_BRIDGE_PORT);
        // With no arguments, this only fills runtimeDataRoot with recorderRoot/runtime when the
        // JSON named neither.
        options.applyHostArguments(new String[0]);
        return options;
    }

    private static Path path(JSONObject json, String key) {
        String value = json.optString(key, "");
        // A missing or blank value gives null; any other value is made absolute and normalized
        // against the working directory.
        return value.isBlank() ? null : Path.of(value).toAbsolutePath().normalize();
    }
}
