package soltenix.device.host;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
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

    /** The whole reply; params is a JSON object or its text. */
    public static JSONObject rpc(DeviceHostProcess host, String method, Object params) throws Exception {
        return new JSONObject(HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + host.port() + "/rpc"))
            .POST(HttpRequest.BodyPublishers.ofString("{\"method\":\"" + method + "\",\"params\":" + params + "}"))
            .build(), HttpResponse.BodyHandlers.ofString()).body());
    }
}
