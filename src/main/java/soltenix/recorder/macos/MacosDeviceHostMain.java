/*
 * Starts the macOS device host, either by handing control to the supervised host or by parsing
 * recorder options and running the host process with macOS defaults. Both paths create the
 * platform through the bootstrap's no-argument constructor.
 */
package soltenix.recorder.macos;

public final class MacosDeviceHostMain {
    private MacosDeviceHostMain() {
    }

    public static void main(final String[] args) throws Exception {
        // The supervised mode never parses the recorder options.
        if (soltenix.device.host.SupervisedDeviceHost.requested(args)) {
            soltenix.device.host.SupervisedDeviceHost.run(MacosDeviceHostBootstrap::new);
            return;
        }
        // The recorder parser gets the arguments with host arguments stripped, while hostOptions
        // receives the full array.
        final MacosRecorderLaunchOptions recorder = MacosRecorderLaunchOptions.parse(
            soltenix.device.host.DeviceHostOptions.stripHostArguments(args)
        );
        soltenix.device.host.DeviceHostProcess.run(
            hostOptions(recorder, args),
            MacosDeviceHostBootstrap::new
        );
    }

    static soltenix.device.host.DeviceHostOptions hostOptions(
        final MacosRecorderLaunchOptions recorder, final String[] args
    ) {
        final soltenix.device.host.DeviceHostOptions options = new soltenix.device.host.DeviceHostOptions();
        options.recorderRoot = recorder.dataRoot;
        options.applicationsRoot = recorder.applicationsRoot;
        options.fixtureAi = true;
        options.archiveRoot = null;
        options.noUi = recorder.noOpen;
        options.toolbarMode = "browser";
        // The bridge port keeps the options default unless the recorder options supplied one.
        if (recorder.port != null) options.bridgePort = recorder.port;
        // Host arguments are applied after every default set above.
        options.applyHostArguments(args);
        return options;
    }
}
