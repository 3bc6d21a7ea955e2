package soltenix.device.host;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import org.json.JSONObject;
import soltenix.recorder.macos.MacosDeviceHostBootstrap;

/** Starts the macOS device host in this JVM, as the main does, and calls its /rpc. */
public final class TestHosts {
    private TestHosts() {
    }

    public static DeviceHostProcess start(Path dir) throws Exception {
        DeviceHostOptions options = new DeviceHostOptions();
        options.recorderRoot = dir;
        options.noUi = true;
        options.bridgePort = 0;
        options.applyHostArguments(new String[0]);
        return DeviceHostProcess.run(options, MacosDeviceHostBootstrap::new);
    }

    /** A loopback port that nothing listens on now. */
    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The shipped desktop file, to change before handing it to standIn. */
    public static JSONObject desktop() throws Exception {
        return new JSONObject(Files.readString(Path.of("stubs/desktop.json")));
    }

    /** A copy of the stand-in helper in dir, reading the given desktop file beside it. */
    public static Path standIn(Path dir, JSONObject desktop) throws Exception {
        Files.writeString(dir.resolve("desktop.json"), desktop.toString());
        return Files.copy(Path.of("stubs/macos-automation-helper"), dir.resolve("helper"),
            StandardCopyOption.COPY_ATTRIBUTES);
    }

    /** The whole reply; params is a JSON object or its text. */
    public static JSONObject rpc(DeviceHostProcess host, String method, Object params) throws Exception {
        return new JSONObject(HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + host.port() + "/rpc"))
            .POST(HttpRequest.BodyPublishers.ofString("{\"method\":\"" + method + "\",\"params\":" + params + "}"))
            .build(), HttpResponse.BodyHandlers.ofString()).body());
    }
}
