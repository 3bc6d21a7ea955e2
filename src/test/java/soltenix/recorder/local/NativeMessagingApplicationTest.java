/*
 * Feeds the native messaging application three length-framed messages on a byte stream and decodes
 * its three framed replies. Each frame is a 4-byte little-endian length followed by that many
 * UTF-8 bytes. Activating the live host returns its URL, activating a port with no listener
 * returns host_unavailable, and a ping is refused as unsupported.
 */
package soltenix.recorder.local;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import soltenix.device.host.DeviceHostProcess;
import soltenix.device.host.TestHosts;

class NativeMessagingApplicationTest {

    @Test
    void framedActivateIsAnsweredByTheHost(@TempDir Path dir) throws Exception {
        // A port that was free when checked and has nothing listening, for the host_unavailable
        // case.
        int closed = TestHosts.freePort();
        try (DeviceHostProcess host = TestHosts.start(dir)) {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            for (String message : new String[] {"{\"type\":\"activateDesktop\",\"port\":" + host.port() + "}",
                    "{\"type\":\"activateDesktop\",\"port\":" + closed + "}", "{\"type\":\"ping\"}"}) {
                byte[] body = message.getBytes(StandardCharsets.UTF_8);
                // The length prefix counts bytes and not characters, which is why it is taken from
                // the encoded body.
                in.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(body.length).array());
                in.write(body);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The caller origin is passed as the only argument; activateDesktop handles the
            // activation, and null is passed for the registration.
            assertEquals(0, NativeMessagingApplication.run(new String[] {NativeMessagingIdentity.EXTENSION_ORIGIN},
                new ByteArrayInputStream(in.toByteArray()), out, RecorderNativeMessagingHost::activateDesktop, null));
            ByteBuffer replies = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
            String[] seen = new String[3];
            for (int i = 0; i < 3; i++) {
                // Each reply is read back with the same 4-byte little-endian length prefix.
                byte[] body = new byte[replies.getInt()];
                replies.get(body);
                JSONObject reply = new JSONObject(new String(body, StandardCharsets.UTF_8));
                // A reply with ok true carries result.url, and any other reply is read for its
                // error code.
                seen[i] = reply.optBoolean("ok") ? reply.getJSONObject("result").getString("url")
                    : reply.getJSONObject("error").getString("code");
            }
            // Nothing remains after three frames, so exactly one reply was written for each
            // message.
            assertEquals(0, replies.remaining());
            assertEquals("http://127.0.0.1:" + host.port() + "/", seen[0]);
            assertEquals("host_unavailable", seen[1]);
            assertEquals("unsupported_message", seen[2]);
        }
    }
}
