/*
 * Writes a Native Messaging host manifest for each of three browser folders under the user's
 * Library/Application Support, pointing at the helper executable, and deletes those manifests
 * again. install checks every target first and refuses if any existing manifest belongs to another
 * launcher and is not stale. Only when all pass does it write the same JSON to each path through a
 * temporary file and a move. uninstallOwned deletes only the manifests that match the given
 * launcher. packagedHelper locates the helper beside the running Java runtime.
 */
package soltenix.recorder.macos;

import soltenix.core.logging.Log;
import soltenix.interfaces.util.FailureDiagnostics;
import soltenix.recorder.local.NativeMessagingIdentity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

/** Installs and removes the Native Messaging manifests managed by SolteNix. */
public final class MacosNativeMessagingRegistrar {
    static final List<String> BROWSER_DIRECTORIES = List.of("Google/Chrome", "Microsoft Edge",
            "Chromium");
    static final String HELPER_RELATIVE_PATH = "browser-helper/soltenix-browser-helper";

    private MacosNativeMessagingRegistrar() {}

    public static Path packagedHelper() {
        return helperBesideRuntime(Path.of(System.getProperty("java.home")));
    }

    static Path helperBesideRuntime(Path javaHome) {
        // The bundle is the parent of java.home, so /App/runtime gives
        // /App/browser-helper/soltenix-browser-helper; a java.home with no parent yields null.
        Path bundle = javaHome.toAbsolutePath().normalize().getParent();
        if (bundle == null) {
            return null;
        }
        Path helper = bundle.resolve(HELPER_RELATIVE_PATH);
        // A helper that is missing or not executable is reported as null rather than returned.
        return Files.isRegularFile(helper) && Files.isExecutable(helper) ? helper : null;
    }

    public static List<Path> install(Path helper) throws IOException {
        return install(helper, userHome());
    }

    static List<Path> install(Path helper, Path home) throws IOException {
        Path launcher = requireHelper(helper);
        List<Path> manifests = manifestPaths(home);
        // Validation runs over all paths before any write, so a single blocked, symlinked or
        // unparseable manifest aborts the install with nothing changed.
        for (Path manifest : manifests) {
            JSONObject existing = existingManifest(manifest);
            if (existing != null && !NativeMessagingIdentity.manifestBelongsTo(existing, launcher)
                    && !isStale(existing)) {
                throw new IOException("Native Messaging registration belongs to another"
                        + " installation: " + manifest);
            }
        }
        // Serialized once, with two-space indent and a trailing newline, and shared by every
        // browser.
        String content = NativeMessagingIdentity.manifestJson(launcher).toString(2) + "\n";
        for (Path manifest : manifests) {
            // Creates the host folder for a browser that has never created it.
            Files.createDirectories(manifest.getParent());
            writeAtomically(manifest, content);
        }
        return manifests;
    }

    public static void uninstallOwned(Path helper) throws IOException {
        uninstallOwned(helper, userHome());
    }

    static void uninstallOwned(Path helper, Path home) throws IOException {
        // Unlike install, this does not require the helper file to exist, so manifests can be
        // removed after the helper is gone.
        Path launcher = Objects.requireNonNull(helper, "helper").toAbsolutePath().normalize();
        for (Path manifest : manifestPaths(home)) {
            JSONObject existing;
            try {
                existing = existingManifest(manifest);
            } catch (IOException foreign) {
                Log.warn("MacosNativeMessagingRegistrar", "Failure: %s",
                        FailureDiagnostics.describe(foreign));
                continue;
            }
            if (existing != null && NativeMessagingIdentity.manifestBelongsTo(existing, launcher)) {
                Files.deleteIfExists(manifest);
            }
        }
    }

    static List<Path> manifestPaths(Path home) {
        Path support = Objects.requireNonNull(home, "home").toAbsolutePath().normalize()
                .resolve("Library").resolve("Application Support");
        List<Path> manifests = new ArrayList<>();
        for (String browser : BROWSER_DIRECTORIES) {
            Path root = support;
            // Multi-level entries such as Google/Chrome resolve one segment at a time, giving
            // home/Library/Application
            // Support/Google/Chrome/NativeMessagingHosts/com.soltenix.desktop.json.
            for (String segment : browser.split("/")) {
                root = root.resolve(segment);
            }
            manifests.add(root.resolve("NativeMessagingHosts")
                    .resolve("com.soltenix.desktop.json"));
        }
        return manifests;
    }

    private static Path requireHelper(Path helper) throws IOException {
        Path launcher = Objects.requireNonNull(helper, "helper").toAbsolutePath().normalize();
        if (!Files.isRegularFile(launcher)) {
            throw new IOException("SolteNix Native Messaging helper does not exist: " + launcher);
        }
        return launcher;
    }

    private static JSONObject existingManifest(Path manifest) throws IOException {
        // NOFOLLOW_LINKS makes a dangling symlink count as present, so it is rejected below
        // instead of being treated as absent.
        if (!Files.exists(manifest, LinkOption.NOFOLLOW_LINKS)) {
            return null;
        }
        if (!Files.isRegularFile(manifest, LinkOption.NOFOLLOW_LINKS)
                || Files.isSymbolicLink(manifest)) {
            throw new IOException("Native Messaging manifest path is not a regular owned file: "
                    + manifest);
        }
        try {
            return new JSONObject(Files.readString(manifest, StandardCharsets.UTF_8));
        } catch (RuntimeException error) {
            throw new IOException("Existing Native Messaging manifest is invalid: " + manifest,
                    error);
        }
    }

    /**
     * Stale only when the name is com.soltenix.desktop, the path is non-blank and nothing exists
     * there; any other manifest, including one with an unparseable path, is not stale and blocks
     * install.
     */
    private static boolean isStale(JSONObject manifest) {
        String path = manifest.optString("path");
        if (!"com.soltenix.desktop".equals(manifest.optString("name"))
                || path.isBlank()) {
            return false;
        }
        try {
            // Path.of can throw InvalidPathException, a RuntimeException caught below.
            return !Files.exists(Path.of(path));
        } catch (RuntimeException invalidPath) {
            Log.warn("MacosNativeMessagingRegistrar", "Failure: %s",
                    FailureDiagnostics.describe(invalidPath));
            return false;
        }
    }

    private static Path userHome() {
        return Path.of(System.getProperty("user.home"));
    }

    private static void writeAtomically(Path target, String content) throws IOException {
        // The temporary file sits in the same folder, for example com.soltenix.desktop.json.tmp, so
        // the move stays within one file system.
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        Files.writeString(temporary, content, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        try {
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Log.debug("MacosNativeMessagingRegistrar", "Failure: %s",
                    FailureDiagnostics.describe(unsupported));
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
