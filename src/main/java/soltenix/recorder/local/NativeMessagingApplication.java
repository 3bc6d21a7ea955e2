/*
 * Implements a browser Native Messaging host. run scans the arguments in order and acts on the
 * first recognised one: it installs the launcher's registration, removes it, or serves messages on
 * the given streams. serve reads length-prefixed UTF-8 JSON messages until the input ends, passes
 * activateDesktop messages to the supplied function and writes each reply back with the same
 * framing. error builds the {ok:false, error:{code, message}} reply that other reply builders also
 * use.
 */
package soltenix.recorder.local;

import soltenix.interfaces.util.FailureDiagnostics;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.function.Function;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Native Messaging host program: --install=PATH and --uninstall=PATH register the launcher at
 * PATH; started by the browser (an argument chrome-extension://.../) it answers messages framed as
 * a 4-byte little-endian length and UTF-8 JSON until its input ends.
 */
public final class NativeMessagingApplication {
    /** Writes and removes the browser manifests of a launcher. */
    public interface Registration {
        void install(Path launcher) throws Exception;

        void uninstallOwned(Path launcher) throws Exception;
    }

    private NativeMessagingApplication() {
    }

    public static int run(String[] args, InputStream in, OutputStream out, Function<JSONObject, JSONObject> activate,
            Registration registration) {
        // Unrecognised arguments are skipped; the first recognised one decides what runs and the
        // exit code.
        for (String arg : args) {
            try {
                if (arg.startsWith("--install=")) {
                    registration.install(Path.of(arg.substring("--install=".length())));
                    return 0;
                }
                if (arg.startsWith("--uninstall=")) {
                    registration.uninstallOwned(Path.of(arg.substring("--uninstall=".length())));
                    return 0;
                }
                if (arg.startsWith("chrome-extension://")) {
                    return serve(new DataInputStream(in), out, activate);
                }
            } catch (Exception failure) {
                System.err.println("SolteNix Native Messaging: " + FailureDiagnostics.describe(failure));
                return 1;
            }
        }
        // Reached when no argument is recognised, including an empty argument list; the exit code
        // is 2.
        System.err.println("Usage: --install=LAUNCHER | --uninstall=LAUNCHER | chrome-extension://ID/");
        return 2;
    }

    private static int serve(DataInputStream in, OutputStream out, Function<JSONObject, JSONObject> activate)
            throws IOException {
        byte[] header = new byte[4];
        while (true) {
            try {
                // Input that ends before a full header, even partway through one, ends serving
                // with 0; input that ends inside a body throws up to run, which returns 1.
                in.readFully(header);
            } catch (EOFException end) {
                return 0;
            }
            // Example: header bytes 0x0D 0 0 0, read little-endian, give a 13-byte body; a
            // negative length throws and ends the program with 1.
            byte[] body = new byte[ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt()];
            in.readFully(body);
            JSONObject reply;
            try {
                // The String constructor replaces malformed UTF-8 rather than rejecting it, so
                // only text that is not a JSON object gets invalid_message.
                JSONObject message = new JSONObject(new String(body, StandardCharsets.UTF_8));
                // A message without a type gets unsupported_message, with an empty type in its
                // text.
                reply = "activateDesktop".equals(message.optString("type")) ? activate.apply(message)
                    : error("unsupported_message", "Unsupported message type: " + message.optString("type"));
            } catch (JSONException malformed) {
                reply = error("invalid_message", "The message is not a JSON object.");
            }
            byte[] encoded = reply.toString().getBytes(StandardCharsets.UTF_8);
            // The length prefix is the reply's UTF-8 byte count, not its character count, written
            // as four little-endian bytes.
            out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(encoded.length).array());
            out.write(encoded);
            // Flushing after each reply lets the browser read the answer while the loop waits for
            // the next message.
            out.flush();
        }
    }

    static JSONObject error(String code, String message) {
        return new JSONObject().put("ok", false)
            .put("error", new JSONObject().put("code", code).put("message", message));
    }
}
