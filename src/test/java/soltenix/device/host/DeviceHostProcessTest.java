package soltenix.device.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeviceHostProcessTest {

    @Test
    void hostAnswersStatusAndWritesComposition(@TempDir Path dir) throws Exception {
        DeviceHostOptions options = new DeviceHostOptions();
        options.recorderRoot = dir;
        options.noUi = true;
        options.bridgePort = 0;
        options.applyHostArguments(new String[0]);
        try (DeviceHostProcess host = DeviceHostProcess.run(options,
                () -> new soltenix.recorder.macos.MacosDeviceHostBootstrap())) {
            HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create("http://127.0.0.1:" + host.port() + "/rpc"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"method\":\"status\"}")).build(),
                HttpResponse.BodyHandlers.ofString());
            JSONObject status = new JSONObject(response.body()).getJSONObject("result");
            assertEquals("provider_not_found", status.getJSONObject("interactive").getString("code"));
            assertTrue(Files.exists(dir.resolve("runtime/plugins/composition.json")));
        }
    }
}
