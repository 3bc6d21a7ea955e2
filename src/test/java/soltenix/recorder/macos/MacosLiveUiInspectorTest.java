package soltenix.recorder.macos;

import static org.junit.jupiter.api.Assertions.*;
import static soltenix.device.host.TestHosts.rpc;
import static soltenix.device.host.TestHosts.start;

import java.nio.file.Files;
import java.nio.file.Path;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import soltenix.device.host.DeviceHostProcess;
import soltenix.platform.macos.automation.MacosAutomationProviderManager;

class MacosLiveUiInspectorTest {
    @Test
    void inspectorJob(@TempDir Path dir) throws Exception {
        JSONObject notes = new JSONObject(Files.readString(Path.of("stubs/desktop.json"))).getJSONArray("windows")
            .getJSONObject(0);
        // The identifier of element 4, which the default tree should leave out and the strict tree
        // should include.
        String hidden = notes.getJSONArray("elements").getJSONObject(4).getString("identifier");
        try (DeviceHostProcess host = start(dir.resolve("a"))) {
            // No helper property is set yet, so inspection reports inspector_unavailable; a null
            // params becomes the JSON literal null in the request body.
            assertEquals("inspector_unavailable", rpc(host, "inspect.windows", null).getJSONObject("error").getString("code"));
        }
        System.setProperty("soltenix.macos.automation.helper", "stubs/macos-automation-helper");
        try (DeviceHostProcess host = start(dir.resolve("b"))) {
            assertEquals(notes.getString("title"), rpc(host, "inspect.windows", null)
                .getJSONObject("result").getJSONArray("windows").getJSONObject(0).getString("title"));
            JSONObject locator = new JSONObject().put("bundleId", notes.getString("bundleId"))
                .put("window", new JSONObject().put("title", notes.getString("title")));
            JSONObject tree = new JSONObject().put("locator", locator);
            String visible = rpc(host, "inspect.tree", tree).getJSONObject("result").getJSONArray("nodes").toString();
            assertTrue(visible.contains(notes.getString("title")) && !visible.contains(hidden));
            // strict true brings in the element left out before, and maxDepth 1 keeps every node
            // shallower than depth 2.
            String strict = rpc(host, "inspect.tree", tree.put("strict", true).put("maxDepth", 1)).toString();
            assertTrue(strict.contains(hidden) && !strict.contains("\"depth\":2"));
            // strict and maxDepth are still set from the previous call, with maxNodes 3 added on
            // top, and the result holds exactly 3 nodes.
            assertEquals(3, rpc(host, "inspect.tree", tree.put("maxNodes", 3)).getJSONObject("result")
                .getJSONArray("nodes").length());
            // The locator object is shared with tree, so adding a path of a button titled None
            // changes the next request, which finds no such element.
            locator.put("path", new JSONArray().put(new JSONObject().put("role", "AXButton").put("title", "None")));
            assertEquals("element_not_found", rpc(host, "inspect.tree", tree).getJSONObject("error").getString("code"));
        } finally {
            System.clearProperty("soltenix.macos.automation.helper");
            // Closes the shared manager so its helper does not outlive this test.
            MacosAutomationProviderManager.getInstance().close();
        }
    }
}
