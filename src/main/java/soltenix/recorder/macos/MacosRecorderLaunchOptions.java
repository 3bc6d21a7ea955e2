/*
 * Parses the Recorder command-line arguments into fixed options, defaulting the data root to
 * ~/.soltenix/recorder and the applications root to ~/SolteNix/Applications, and rejects unknown
 * options and out-of-range ports.
 */
package soltenix.recorder.macos;

import java.nio.file.Path;

final class MacosRecorderLaunchOptions {
    final Path dataRoot;
    final Path applicationsRoot;
    /**
     * Null means no port was given.
     */
    final Integer port;
    final boolean noOpen;

    private MacosRecorderLaunchOptions(Path dataRoot, Path applicationsRoot, Integer port,
            boolean noOpen) {
        this.dataRoot = dataRoot;
        this.applicationsRoot = applicationsRoot;
        this.port = port;
        this.noOpen = noOpen;
    }

    static MacosRecorderLaunchOptions parse(String[] args) {
        Path home = Path.of(System.getProperty("user.home"));
        Path dataRoot = home.resolve(".soltenix").resolve("recorder");
        Path applicationsRoot = home.resolve("SolteNix").resolve("Applications");
        Integer port = null;
        boolean noOpen = false;
        if (args != null) {
            for (String raw : args) {
                // Null or blank arguments are skipped; when an option repeats, the last one wins.
                String value = raw != null ? raw.trim() : "";
                if ("--no-open".equals(value) || "--no-ui".equals(value)) {
                    noOpen = true;
                } else if (value.startsWith("--port=")) {
                    // A non-numeric value such as --port=abc throws NumberFormatException; the
                    // range is checked after the loop, so --port=0 fails there.
                    port = Integer.parseInt(value.substring("--port=".length()));
                } else if (value.startsWith("--data-dir=")) {
                    dataRoot = Path.of(value.substring("--data-dir=".length()));
                } else if (value.startsWith("--applications-dir=")) {
                    applicationsRoot = Path.of(value.substring("--applications-dir=".length()));
                } else if (!value.isEmpty()) {
                    throw new IllegalArgumentException("Unknown Recorder option: " + value);
                }
            }
        }
        if (port != null && (port < 1 || port > 65_535)) {
            throw new IllegalArgumentException("Recorder port must be between 1 and 65535");
        }
        // Relative directories are resolved against the current working directory.
        return new MacosRecorderLaunchOptions(dataRoot.toAbsolutePath().normalize(),
                applicationsRoot.toAbsolutePath().normalize(), port, noOpen);
    }
}
