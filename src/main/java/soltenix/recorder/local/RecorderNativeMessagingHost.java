package soltenix.recorder.local;

import soltenix.device.host.DeviceHostOptions;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.json.JSONObject;

/** Answers the browser extension's messages by asking the running device host. */
public final class RecorderNativeMessagingHost {
    private RecorderNativeMessagingHost() {
    }

    /** Asks the device host on this machine (the message's port, else the default) to come forward. */
    public static JSONObject activateDesktop(JSONObject message) {
        // A message without a numeric port uses the default bridge port.
        int port = message.optInt("port", DeviceHostOptions.DEFAULT_BRIDGE_PORT);
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/rpc"))
                .timeout(Duration.ofSeconds(5)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(new JSONObject().put("method", "activate")
                    .put("params", new JSONObject()).toString()))
                .build();
            // Two seconds to connect and five for the whole request, so a missing host fails
            // quickly instead of holding up the serve loop.
            HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build()
                .send(request, HttpResponse.BodyHandlers.ofString());
            // A reply body that is not a JSON object throws JSONException, a RuntimeException, so
            // it is also reported as host_unavailable.
            return new JSONObject(response.body());
        } catch (IOException | RuntimeException unreachable) {
            return NativeMessagingApplication.error("host_unavailable",
                "No SolteNix device host answers on port " + port + ".");
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag before returning the error reply.
            Thread.currentThread().interrupt();
            return NativeMessagingApplication.error("host_unavailable", "Interrupted while asking the device host.");
        }
    }
}
