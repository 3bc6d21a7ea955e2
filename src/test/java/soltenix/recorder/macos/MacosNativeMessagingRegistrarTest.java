/*
 * Checks that the registrar writes its native messaging manifests to each of the paths returned by
 * manifestPaths, and only where doing so leaves other programs' entries alone. A manifest that
 * names a file which still exists counts as foreign and live: install fails over it without
 * writing anything. Once that file is gone, install replaces the manifest. Uninstall removes only
 * the manifests that point at the given launcher, and the command-line --install and --uninstall
 * arguments act on the user's home directory.
 */
package soltenix.recorder.macos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import soltenix.recorder.local.NativeMessagingApplication;
import soltenix.recorder.local.NativeMessagingIdentity;

class MacosNativeMessagingRegistrarTest {

    @Test
    void installRefusesOverForeignLiveManifestAndReplacesStaleOne(@TempDir Path dir) throws Exception {
        // Real files, because a manifest is treated as live only while the file it names exists.
        Path ours = Files.createFile(dir.resolve("ours"));
        Path other = Files.createFile(dir.resolve("other"));
        List<Path> manifests = MacosNativeMessagingRegistrar.manifestPaths(dir);
        // Index 1 of the list returned by manifestPaths; the test needs only some manifest other
        // than the first or the last.
        Path edge = manifests.get(1);
        Files.createDirectories(edge.getParent());
        String foreign = NativeMessagingIdentity.manifestJson(other).toString();
        Files.writeString(edge, foreign);
        // A manifest already there that names another existing file makes install throw
        // IOException.
        assertThrows(IOException.class, () -> MacosNativeMessagingRegistrar.install(ours, dir));
        assertEquals(foreign, Files.readString(edge));
        // The refused install also writes none of the other manifests, so a failure leaves no
        // partial install.
        assertFalse(Files.exists(manifests.get(0)) || Files.exists(manifests.get(2)));
        // With the file it names deleted, the foreign manifest is stale, and install overwrites
        // it.
        Files.delete(other);
        MacosNativeMessagingRegistrar.install(ours, dir);
        for (Path manifest : manifests) {
            // Each manifest is written as JSON with an indent of 2, followed by a trailing
            // newline.
            assertEquals(NativeMessagingIdentity.manifestJson(ours).toString(2) + "\n", Files.readString(manifest));
        }
    }

    @Test
    void uninstallLeavesForeignManifest(@TempDir Path dir) throws Exception {
        Path ours = Files.createFile(dir.resolve("ours"));
        List<Path> manifests = MacosNativeMessagingRegistrar.install(ours, dir);
        String foreign = NativeMessagingIdentity.manifestJson(dir.resolve("other")).toString();
        // Overwrites the third manifest with one that names a path inside dir which was never
        // created.
        Files.writeString(manifests.get(2), foreign);
        // uninstallOwned deletes only the manifests that name ours, so the foreign one stays.
        MacosNativeMessagingRegistrar.uninstallOwned(ours, dir);
        assertFalse(Files.exists(manifests.get(0)) || Files.exists(manifests.get(1)));
        assertEquals(foreign, Files.readString(manifests.get(2)));
    }

    @Test
    void installAndUninstallArgumentsWriteAndRemoveTheManifestUnderUserHome(@TempDir Path dir) throws Exception {
        Path launcher = Files.createFile(dir.resolve("launcher"));
        // Where the Chrome manifest is expected, relative to the home directory.
        Path chrome = dir.resolve("Library/Application Support/Google/Chrome/NativeMessagingHosts/com.soltenix.desktop.json");
        String home = System.getProperty("user.home");
        // Points user.home at the temp dir so that install and uninstall do not touch the real
        // home; the old value is put back in finally.
        System.setProperty("user.home", dir.toString());
        try {
            assertEquals(0, run("--install=" + launcher));
            assertEquals(launcher.toString(), new JSONObject(Files.readString(chrome)).getString("path"));
            assertEquals(0, run("--uninstall=" + launcher));
            assertFalse(Files.exists(chrome));
        } finally {
            System.setProperty("user.home", home);
        }
    }

    private static int run(String arg) {
        // Empty input and null for the activator, since only the registration argument is handled
        // here.
        return NativeMessagingApplication.run(new String[] {arg}, new ByteArrayInputStream(new byte[0]),
            new ByteArrayOutputStream(), null, MacosNativeMessagingApplication.REGISTRATION);
    }
}
