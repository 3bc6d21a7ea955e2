package soltenix.recorder.local;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;

/** The Native Messaging host the browser extension talks to, and how its manifests are recognised. */
public final class NativeMessagingIdentity {
    public static final String NAME = "com.soltenix.desktop";
    /** The SolteNix browser extension, the only caller the manifest allows. */
    static final String EXTENSION_ORIGIN = "chrome-extension://hbmkjnpgmfhdkhpclpbnfhiimbecoljf/";

    private NativeMessagingIdentity() {
    }

    public static JSONObject manifestJson(Path launcher) {
        return new JSONObject().put("name", NAME).put("description", "SolteNix desktop recorder bridge")
            .put("path", launcher.toAbsolutePath().normalize().toString()).put("type", "stdio")
            .put("allowed_origins", new JSONArray().put(EXTENSION_ORIGIN));
    }

    /** True when the manifest is SolteNix's and points at this launcher. */
    public static boolean manifestBelongsTo(JSONObject manifest, Path launcher) {
        String path = manifest.optString("path", "");
        if (!NAME.equals(manifest.optString("name")) || path.isBlank()) {
            return false;
        }
        try {
            return Path.of(path).toAbsolutePath().normalize().equals(launcher.toAbsolutePath().normalize());
        } catch (InvalidPathException invalid) {
            return false;
        }
    }
}
