/*
 * Checks how macOS launch arguments become device host options, and that an out-of-range port, a
 * non-numeric port and an unknown flag are all refused.
 */
package soltenix.recorder.macos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class MacosRecorderLaunchOptionsTest {

    @Test
    void hostOptionsTakeRecorderRootsPortAndRuntimeRoot() {
        String[] args = {"--no-open", "--port=47901", "--data-dir=/tmp/d", "--applications-dir=/tmp/a",
            "--runtime-data-root=/tmp/r"};
        // The host arguments are stripped before the recorder parses the rest, and hostOptions
        // then gets both the parsed options and the full arguments, which together give
        // runtimeDataRoot as well.
        soltenix.device.host.DeviceHostOptions options = MacosDeviceHostMain.hostOptions(
            MacosRecorderLaunchOptions.parse(soltenix.device.host.DeviceHostOptions.stripHostArguments(args)), args);
        assertEquals(Path.of("/tmp/d"), options.recorderRoot);
        assertEquals(47901, options.bridgePort);
        assertEquals(Path.of("/tmp/r"), options.runtimeDataRoot);
        // --no-open ends up as noUi set to true.
        assertEquals(true, options.noUi);
    }

    @Test
    void badOptionsAreRefused() {
        // A port of 0 is refused by parse with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> MacosRecorderLaunchOptions.parse(new String[]{"--port=0"}));
        // A non-numeric port fails on number parsing, so it throws NumberFormatException.
        assertThrows(NumberFormatException.class, () -> MacosRecorderLaunchOptions.parse(new String[]{"--port=abc"}));
        assertThrows(IllegalArgumentException.class, () -> MacosRecorderLaunchOptions.parse(new String[]{"--bogus"}));
    }
}
