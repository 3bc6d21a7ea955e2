/*
 * Feeds the supervised host one JSON options line on its standard input, then checks that the host
 * serves /rpc on the port given in that line. It also checks that closing standard input shuts the
 * host down and frees the port.
 */
package soltenix.device.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import soltenix.recorder.macos.MacosDeviceHostBootstrap;

class SupervisedDeviceHostTest {

    @Test
    void optionsLineStartsHostAndClosedStdinStopsIt(@TempDir Path dir) throws Exception {
        // The port is free only at the moment it is checked; the host binds it afterwards from the
        // options line.
        int port = TestHosts.freePort();
        // Writing to this pipe feeds the host's standard input, and closing it gives the host end
        // of input.
        PipedOutputStream stdin = new PipedOutputStream();
        PipedInputStream in = new PipedInputStream(stdin);
        Thread host = new Thread(() -> {
            try {
                SupervisedDeviceHost.run(MacosDeviceHostBootstrap::new, in);
            } catch (Exception failure) {
                // run throws checked exceptions, which a Runnable cannot throw, so they are
                // wrapped; the thread then dies and the polling below never gets an answer.
                throw new IllegalStateException(failure);
            }
        });
        host.start();
        // One JSON object followed by a newline is the options line; noUi keeps the host from
        // opening any UI.
        stdin.write(new JSONObject().put("recorderRoot", dir.toString()).put("bridgePort", port).put("noUi", true)
            .toString().concat("\n").getBytes(StandardCharsets.UTF_8));
        stdin.flush();
        HttpRequest status = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/rpc"))
            .POST(HttpRequest.BodyPublishers.ofString("{\"method\":\"status\",\"params\":{}}")).build();
        JSONObject options = null;
        // A ConnectException means the host is not listening yet, so the loop retries up to 100
        // times at 100 ms; any other failure ends the test at once.
        for (int i = 0; i < 100 && options == null; i++) {
            try {
                options = new JSONObject(HttpClient.newHttpClient().send(status, HttpResponse.BodyHandlers.ofString())
                    .body()).getJSONObject("result").getJSONObject("options");
            } catch (ConnectException notYet) {
                Thread.sleep(100);
            }
        }
        // The runtime data root is taken from recorderRoot by adding runtime, since the options
        // line set no root of its own.
        assertEquals(dir.resolve("runtime").toString(), options.getString("runtimeDataRoot"));
        // End of standard input is the stop signal, so closing the pipe should make run return.
        stdin.close();
        host.join(10_000);
        assertEquals(false, host.isAlive());
        // A refused connection shows that the port was released once the host stopped.
        assertThrows(ConnectException.class, () -> HttpClient.newHttpClient().send(status, HttpResponse.BodyHandlers.ofString()));
    }
}
