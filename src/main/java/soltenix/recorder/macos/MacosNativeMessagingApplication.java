/*
 * Starts the macOS native-messaging host over standard input and output, with desktop activation
 * wired in. Its registration object passes install and owned-uninstall requests to
 * MacosNativeMessagingRegistrar for the given launcher path.
 */
package soltenix.recorder.macos;

import soltenix.recorder.local.NativeMessagingApplication;
import soltenix.recorder.local.RecorderNativeMessagingHost;

/** Native-messaging entry point for macOS. */
public final class MacosNativeMessagingApplication {

    static final NativeMessagingApplication.Registration REGISTRATION =
            new NativeMessagingApplication.Registration() {
                public void install(java.nio.file.Path launcher) throws Exception {
                    MacosNativeMessagingRegistrar.install(launcher);
                }
                public void uninstallOwned(java.nio.file.Path launcher)
                        throws Exception {
                    MacosNativeMessagingRegistrar.uninstallOwned(launcher);
                }
            };

    private MacosNativeMessagingApplication() {
    }

    /** Runs the native-messaging host over stdio and exits with its status when nonzero. */
    public static void main(String[] args) {
        int status = NativeMessagingApplication.run(args, System.in, System.out,
                RecorderNativeMessagingHost::activateDesktop, REGISTRATION);
        // A zero status returns normally instead of calling System.exit, so the JVM ends once its
        // non-daemon threads finish.
        if (status != 0) System.exit(status);
    }
}
