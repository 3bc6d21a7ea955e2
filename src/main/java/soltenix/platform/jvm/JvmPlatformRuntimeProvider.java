/*
 * Reports the runtime as JSON: the platform name plus the Java version, OS name and architecture
 * from system properties.
 */
package soltenix.platform.jvm;

import org.json.JSONObject;

/** Facts about the runtime the host runs on. */
public class JvmPlatformRuntimeProvider {
    public String platform() {
        return "jvm";
    }

    public JSONObject describe() {
        // Calls platform(), so a subclass's name lands here.
        return new JSONObject().put("platform", platform())
            .put("javaVersion", System.getProperty("java.version"))
            .put("osName", System.getProperty("os.name"))
            .put("osArch", System.getProperty("os.arch"));
    }
}
