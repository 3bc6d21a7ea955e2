/*
 * Adapts a macOS automation helper to the platform-neutral desktop capture contract. Helper
 * clients come from the provider manager and are wrapped once per client identity, so listener
 * adapters survive across calls. Raw helper events pass through normalize, which converts them to
 * the shared shape: wheel deltas, canonical key actions, shared virtual keys, integer bounds and
 * password flags. ignore then filters the normalized events by own process, selected screen or
 * application, and mixed-mode browser bundles. Later steps describe the target, build screenshot
 * requests, read screenshot results and compute fingerprints, while MacosKeys turns shared virtual
 * keys and modifier sets into shortcut tokens.
 */
package soltenix.recorder.macos;

import soltenix.platform.macos.automation.MacosAutomationClient;
import soltenix.platform.macos.automation.MacosAutomationEventListener;
import soltenix.platform.macos.automation.MacosAutomationException;
import soltenix.platform.macos.automation.MacosAutomationProviderManager;
import soltenix.recorder.core.desktop.DesktopCaptureBackend;

import java.time.Duration;
import java.time.Instant;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * macOS realization of the capture-backend SPI. Contains only the platform bits: the
 * helper client, macOS virtual-key mapping, the permission error vocabulary and the
 * screen-scoped own-window exclusion.
 */
final class MacosCaptureBackend implements DesktopCaptureBackend {
	// Shared (Windows-compatible) virtual keys the macOS modifier keys are mapped to.
	static final int VK_SHIFT = 0x10; // Shift (left/right unified)
	static final int VK_CONTROL = 0x11; // ⌃Control
	static final int VK_OPTION = 0x12; // ⌥Option
	static final int VK_COMMAND = 0x5B; // ⌘Command

	/**
	 * Browser bundles whose pages are captured by the browser extension; their desktop
	 * events are skipped in mixed mode while browser capture is available.
	 */
	private static final Set<String> EXTENSION_BROWSERS = Set.of("com.google.Chrome", "com.microsoft.edgemac",
			"org.chromium.Chromium", "com.brave.Browser", "com.operasoftware.Opera", "com.vivaldi.Vivaldi");
	/**
	 * Source of every helper client; each Connection handed out wraps a client obtained from it.
	 */
	private final MacosAutomationProviderManager providerManager;
	// One stable Connection per client so listener registrations can be removed again: the
	// listener adapters are kept per Connection, so a fresh facade per call would lose them.
	// Keyed by client identity; entries of closed clients are dropped in wrap().
	private final Map<MacosAutomationClient, Connection> connections = new IdentityHashMap<>();

	/**
	 * Only stores the manager; clients are fetched later, on each client() or currentClient()
	 * call.
	 */
	MacosCaptureBackend(MacosAutomationProviderManager providerManager) {
		this.providerManager = providerManager;
	}

	@Override public String platform() {
		return "macos";
	}

	@Override public String sourceLabel() {
		return "macos-automation-provider";
	}

	@Override public String logTag() {
		return "MacosRecorderCapture";
	}

	@Override public String providerUnavailableMessage() {
		return "macOS automation helper is unavailable";
	}

	@Override public KeyVocabulary keys() {
		return MacosKeys.INSTANCE;
	}

	// ---- Helper access -----------------------------------------------------------------

	@Override public Connection client() {
		// wrap returns the same Connection for the same client instance, so a listener added
		// through one call can be removed through a later one.
		return wrap(providerManager.getClient());
	}

	@Override public Connection currentClient() {
		// Same wrapping as client(), applied to what the manager reports as current; a null there
		// yields a null Connection.
		return wrap(providerManager.currentClient());
	}

	@Override public void invalidate(Connection failed) {
		// Only a MacosConnection can be unwrapped to its helper client; any other Connection, null
		// included, reaches the manager as null.
		providerManager.invalidate(failed instanceof MacosConnection macos ? macos.client : null);
	}

	private synchronized Connection wrap(MacosAutomationClient client) {
		// A null client produces no Connection and leaves the map untouched, so callers must
		// handle null.
		if (client == null)
			return null;
		// Drop registrations bound to closed predecessor clients so the map does not grow
		// with every new client.
		connections.keySet().removeIf(known -> known != client && !known.isOpen());
		// The requested client is excluded from pruning even if already closed. The map is only
		// touched inside this synchronized method, so concurrent callers cannot create two
		// wrappers for one client.
		return connections.computeIfAbsent(client, MacosConnection::new);
	}

	@Override public String errorCode(RuntimeException failure) {
		// Failures that are not helper exceptions carry no code and yield null.
		return failure instanceof MacosAutomationException error ? error.getCode() : null;
	}

	// ---- Error vocabulary --------------------------------------------------------------

	@Override public String missingPermission(RuntimeException failure) {
		// Only a helper exception can name a missing permission; anything else returns null.
		if (!(failure instanceof MacosAutomationException automation))
			return null;
		// Other helper error codes return null even if their details name a permission.
		if (!"permission_denied".equals(automation.getCode()))
			return null;
		JSONObject details = automation.getDetails();
		// Missing details and a missing permission field both become the empty string, which the
		// next line turns into null, so callers get a non-empty name or null.
		String permission = details == null ? "" : details.optString("permission", "");
		return permission.isEmpty() ? null : permission;
	}

	/**
	 * Any other permission name, null included, returns false.
	 */
	@Override public boolean restartAfterGrant(String permission) {
		// Input Monitoring and Screen Recording grants require a helper restart.
		return "inputMonitoring".equals(permission)
				|| "screenRecording".equals(permission);
	}

	// ---- Event receipt -----------------------------------------------------------------

	@Override public JSONObject normalize(JSONObject event) {
		// A fresh object is built rather than editing the input, so only the fields copied below
		// reach the shared shape.
		JSONObject normalized = new JSONObject();
		String source = event.optString("source", "");
		String action = event.optString("action", "");
		normalized.put("source", source);
		// A missing helper timestamp is replaced by the moment of normalization in ISO-8601 UTC
		// form.
		normalized.put("timestampUtc", event.optString("timestampUtc", Instant.now().toString()));
		if (event.has("sequence"))
			normalized.put("sequence", event.opt("sequence"));
		normalized.put("platform", "macos");
		// Read once and applied in three places: the keyboard branch, the element copy and the top
		// level.
		boolean secure = event.optBoolean("isSecure", false);

		if ("mouse".equals(source)) {
			normalized.put("action", "scroll".equals(action) ? "wheel" : action); // other actions pass through
			// Coordinates are rounded to whole numbers and missing ones become 0; for example x
			// 10.6 becomes 11.
			normalized.put("x", (int) Math.round(event.optDouble("x", 0)));
			normalized.put("y", (int) Math.round(event.optDouble("y", 0)));
			normalized.put("button", event.optString("button", "left"));
			// Copied only when present, so an absent count stays absent instead of defaulting to
			// 0.
			if (event.has("clickCount"))
				normalized.put("clickCount", event.optInt("clickCount"));
			// For example scrollDeltaY 1.5 becomes wheelDelta 180, and -1 becomes -120.
			if ("scroll".equals(action)) // shared wheel unit is ±120 per step
				normalized.put("wheelDelta", (int) Math.round(event.optDouble("scrollDeltaY", 0) * 120));
		} else if ("keyboard".equals(source)) {
			// keyDown and keyUp become down and up. flagsChanged becomes down or up from
			// modifierDown, which defaults to up, and any other action passes through unchanged.
			String canonical = "keyDown".equals(action) ? "down"
					: "keyUp".equals(action) ? "up"
							: "flagsChanged".equals(action)
									// modifier state changes map to down/up by the modifier's new state
									? event.optBoolean("modifierDown", false) ? "down"
											: "up"
									: action;
			normalized.put("action", canonical);
			// Secure input is flagged as a password and the key identity is never forwarded.
			if (secure)
				normalized.put("isPassword", true);
			else if (event.has("keyCode")) { // macOS key code → shared virtual key
				// A non-integer keyCode reads as -1, which neither table maps, so, like any
				// unmapped code, it leaves virtualKey out.
				Integer virtualKey = virtualKey(event.optInt("keyCode", -1));
				if (virtualKey != null)
					normalized.put("virtualKey", virtualKey);
			}
		} else {
			// Sources other than mouse and keyboard keep their action verbatim and get no
			// coordinates or key data.
			normalized.put("action", action);
		}
		// Both optional fields are copied as-is, and only when present.
		for (String passthrough : new String[] {"focusMoved", "inspectionError"})
			if (event.has(passthrough))
				normalized.put(passthrough, event.opt(passthrough));

		JSONObject element = event.optJSONObject("element");
		JSONObject application = event.optJSONObject("application");
		if (element != null) {
			// Deep-copied through its JSON text, so the fields added below do not change the
			// caller's event.
			JSONObject canonical = new JSONObject(element.toString());
			if (application != null) {
				// Application identity is flattened onto the element under the names ignore,
				// describeTarget and the fingerprints read; a missing pid becomes -1.
				canonical.put("processId", application.optLong("pid", -1));
				canonical.put("bundleId", application.optString("bundleId", ""));
				canonical.put("processName", application.optString("name", ""));
			}
			// The element's frame is additionally emitted as numeric integer bounds
			// (x/y/width/height).
			JSONObject frame = element.optJSONObject("frame");
			if (frame != null)
				canonical.put("bounds", bounds(frame));
			// The element is marked as a password when either the event or the element itself is
			// secure.
			boolean secureElement = secure || element.optBoolean("isSecure", false);
			if (secureElement)
				canonical.put("isPassword", true);
			normalized.put("element", canonical);
		}
		if (application != null)
			normalized.put("application", new JSONObject(application.toString()));
		if (event.has("window"))
			normalized.put("window", event.opt("window"));
		// Set for every secure event whatever its source; for keyboard events this repeats the
		// earlier put.
		if (secure)
			normalized.put("isPassword", true);
		return normalized;
	}

	private static JSONObject bounds(JSONObject frame) {
		// Each value is rounded to the nearest integer and missing ones become 0; for example
		// width 99.5 becomes 100.
		return new JSONObject().put("x", (int) Math.round(frame.optDouble("x", 0)))
				.put("y", (int) Math.round(frame.optDouble("y", 0)))
				.put("width", (int) Math.round(frame.optDouble("width", 0)))
				.put("height", (int) Math.round(frame.optDouble("height", 0)));
	}

	/** macOS keyCode → shared (Windows-compatible) virtual key; null when unknown. */
	static Integer virtualKey(int keyCode) {
		// Codes found in neither table, negative ones included, fall through both lookups to null.
		Integer letterOrDigit = LETTERS_AND_DIGITS.get(keyCode);
		if (letterOrDigit != null)
			return letterOrDigit;
		return NAMED.get(keyCode);
	}

	/** Position-based ANSI layout: letters/digits carry their own code regardless of modifiers. */
	private static final Map<Integer, Integer> LETTERS_AND_DIGITS = Map.ofEntries(Map.entry(0x00, 0x41),
			Map.entry(0x0B, 0x42), Map.entry(0x08, 0x43), Map.entry(0x02, 0x44), Map.entry(0x0E, 0x45),
			Map.entry(0x03, 0x46), Map.entry(0x05, 0x47), Map.entry(0x04, 0x48), Map.entry(0x22, 0x49),
			Map.entry(0x26, 0x4A), Map.entry(0x28, 0x4B), Map.entry(0x25, 0x4C), Map.entry(0x2E, 0x4D),
			Map.entry(0x2D, 0x4E), Map.entry(0x1F, 0x4F), Map.entry(0x23, 0x50), Map.entry(0x0C, 0x51),
			Map.entry(0x0F, 0x52), Map.entry(0x01, 0x53), Map.entry(0x11, 0x54), Map.entry(0x20, 0x55),
			Map.entry(0x09, 0x56), Map.entry(0x0D, 0x57), Map.entry(0x07, 0x58), Map.entry(0x10, 0x59),
			Map.entry(0x06, 0x5A), Map.entry(0x1D, 0x30), Map.entry(0x12, 0x31), Map.entry(0x13, 0x32),
			Map.entry(0x14, 0x33), Map.entry(0x15, 0x34), Map.entry(0x17, 0x35), Map.entry(0x16, 0x36),
			Map.entry(0x1A, 0x37), Map.entry(0x1C, 0x38), Map.entry(0x19, 0x39));

	/**
	 * Several macOS codes share one target key, so the mapping cannot be inverted. Map.ofEntries
	 * rejects duplicate keys when the class loads, so adding a second entry for an already-mapped
	 * code fails at startup.
	 */
	private static final Map<Integer, Integer> NAMED = Map.ofEntries(Map.entry(0x24, 0x0D),
			Map.entry(0x4C, 0x0D), // return, keypad enter
			Map.entry(0x30, 0x09),
			Map.entry(0x31, 0x20), // tab, space
			Map.entry(0x33, 0x08), Map.entry(0x35, 0x1B), // delete(backspace), escape
			Map.entry(0x75, 0x2E), // forward delete → Delete
			Map.entry(0x73, 0x24), Map.entry(0x77, 0x23), // home, end
			Map.entry(0x74, 0x21), Map.entry(0x79, 0x22), // page up, page down
			Map.entry(0x7B, 0x25), Map.entry(0x7C, 0x27), // left, right
			Map.entry(0x7D, 0x28), Map.entry(0x7E, 0x26), // down, up
			Map.entry(0x7A, 0x70), Map.entry(0x78, 0x71), Map.entry(0x63, 0x72), Map.entry(0x76, 0x73), // F1-F4
			Map.entry(0x60, 0x74), Map.entry(0x61, 0x75), Map.entry(0x62, 0x76), Map.entry(0x64, 0x77), // F5-F8
			Map.entry(0x65, 0x78), Map.entry(0x6D, 0x79), Map.entry(0x67, 0x7A), Map.entry(0x6F, 0x7B), // F9-F12
			Map.entry(0x69, 0x7C), Map.entry(0x6B, 0x7D), Map.entry(0x71, 0x7E), Map.entry(0x6A, 0x7F), // F13-F16
			Map.entry(0x40, 0x80), Map.entry(0x4F, 0x81), Map.entry(0x50, 0x82), Map.entry(0x5A, 0x83), // F17-F20
			Map.entry(0x37, VK_COMMAND), Map.entry(0x36, VK_COMMAND), // ⌘ left/right
			Map.entry(0x38, VK_SHIFT), Map.entry(0x3C, VK_SHIFT), // ⇧ left/right
			Map.entry(0x3A, VK_OPTION), Map.entry(0x3D, VK_OPTION), // ⌥ left/right
			Map.entry(0x3B, VK_CONTROL), Map.entry(0x3E, VK_CONTROL)); // ⌃ left/right

	// ---- Noise policy ------------------------------------------------------------------

	@Override public boolean ignore(JSONObject event, JSONObject element, CaptureScope scope) {
		// Echo guard: events on this process's own UI are ignored.
		if (element != null && element.optLong("processId", -1) == ProcessHandle.current().pid())
			return true;

		// The first matching check decides, in this order: own process, then screen scope, then
		// application scope, then mixed-mode browsers. Any other scope kind skips the two middle
		// checks.
		JSONObject target = scope.captureTarget;
		String kind = scope.kind();
		// A screen scope without usable bounds drops every event, because insideSelectedScreen
		// then returns false.
		if ("screen".equals(kind) && !insideSelectedScreen(event, element, target))
			return true;
		// An application scope also drops every event that has no element.
		if ("application".equals(kind) && !matchesSelectedApplication(element, target))
			return true;
		// Mixed mode: extension-browser pages are skipped only while browser capture is
		// available.
		return scope.mixedMode && scope.browserCaptureAvailable && element != null
				&& EXTENSION_BROWSERS.contains(element.optString("bundleId", ""));
	}

	private static boolean insideSelectedScreen(JSONObject event, JSONObject element, JSONObject selected) {
		JSONObject bounds = selected != null ? selected.optJSONObject("bounds") : null;
		if (!usable(bounds))
			return false;
		// Mouse/scroll events carry positions; positionless events fall back to their
		// element's bounds origin, and without either they are not inside.
		JSONObject point = event.has("x") && event.has("y") ? event
				: element != null ? element.optJSONObject("bounds") : null;
		// point is either the event itself or the element's bounds, so only an x/y origin is
		// tested, never the element's extent.
		if (point == null)
			return false;
		int x = point.optInt("x");
		int y = point.optInt("y");
		// The range is half-open: for bounds x 0 width 1920, x 1919 is inside and x 1920 is not.
		return x >= bounds.optInt("x") && y >= bounds.optInt("y") && x < bounds.optInt("x") + bounds.optInt("width")
				&& y < bounds.optInt("y") + bounds.optInt("height");
	}

	private static boolean matchesSelectedApplication(JSONObject element, JSONObject selected) {
		JSONObject application = selected != null ? selected.optJSONObject("application") : null;
		if (element == null || application == null)
			return false;
		// The bundle identity is PID-free and therefore the stable key; a target without
		// one falls back to the process id.
		String bundleId = application.optString("bundleId", "");
		// A non-empty target bundleId decides alone, even when the process ids differ.
		if (!bundleId.isEmpty())
			return bundleId.equals(element.optString("bundleId", ""));
		// The two defaults differ, so a target and an element that both lack processId never
		// match.
		return application.optLong("processId", -2) == element.optLong("processId", -1);
	}

	private static boolean usable(JSONObject bounds) {
		// Absent bounds, or a width or height of zero or less, count as unusable.
		return bounds != null && bounds.optInt("width", 0) > 0 && bounds.optInt("height", 0) > 0;
	}

	// ---- Target description ------------------------------------------------------------

	@Override public void describeTarget(JSONObject semantic, JSONObject element, JSONObject source) {
		// target and axSnapshot get separate deep copies, so a later edit to one does not show in
		// the other.
		semantic.put("target", new JSONObject(element.toString()));
		// axSnapshot preserves the full observed element.
		semantic.put("axSnapshot", new JSONObject(element.toString()));
		// Every present application field is carried over.
		JSONObject app = new JSONObject();
		// Carried even when it is the -1 that normalize writes for a missing pid.
		if (element.has("processId"))
			app.put("processId", element.optLong("processId"));
		if (!element.optString("bundleId", "").isEmpty())
			app.put("bundleId", element.getString("bundleId"));
		if (!element.optString("processName", "").isEmpty())
			app.put("name", element.getString("processName"));
		// bundlePath exists only on the source event's application, since normalize does not
		// flatten it onto the element.
		JSONObject identity = source.optJSONObject("application");
		if (identity != null && !identity.optString("bundlePath", "").isEmpty())
			app.put("bundlePath", identity.getString("bundlePath"));
		// An empty app object is left out rather than emitted.
		if (!app.isEmpty())
			semantic.put("app", app);
		// Window evidence is only emitted for selectors with a non-empty bundleId; the
		// title is added only when present.
		JSONObject selector = element.optJSONObject("selector");
		if (selector != null && !selector.optString("bundleId", "").isEmpty()) {
			// The window locator is the selector with its element path cleared.
			JSONObject locator = new JSONObject(selector.toString()).put("path", new JSONArray());
			JSONObject evidence = new JSONObject().put("locator", locator).put("bundleId",
					selector.getString("bundleId"));
			JSONObject window = selector.optJSONObject("window");
			if (window != null && !window.optString("title", "").isEmpty())
				evidence.put("title", window.getString("title"));
			// the window id reported with the event
			JSONObject seen = source.optJSONObject("window");
			// The window id comes from the event's own window object, not from the selector.
			if (seen != null && !seen.optString("windowId", "").isEmpty())
				evidence.put("windowId", seen.getString("windowId"));
			semantic.put("window", evidence);
		}
	}

	// ---- Capture support ---------------------------------------------------------------

	@Override public JSONObject screenshotParameters(JSONObject semantic, CaptureScope scope) {
		// Recording-profile JPEG frames.
		JSONObject parameters = new JSONObject().put("imageFormat", "jpeg").put("encodingProfile", "recording")
				.put("returnData", true).put("target", "screen");
		// Own-window exclusion requires the helper's owner-generation registration.
		if (scope.exclusionOwnerGeneration != null)
			parameters.put("exclusionOwnerGeneration", scope.exclusionOwnerGeneration);
		// Precedence: an application scope whose semantic window has a windowId captures that
		// window; otherwise a region may be taken from the target bounds.
		JSONObject selected = scope.captureTarget;
		if ("application".equals(scope.kind())) {
			JSONObject window = semantic != null ? semantic.optJSONObject("window") : null;
			String windowId = window != null ? window.optString("windowId", "") : "";
			// This early return keeps any exclusion generation but never adds a region.
			if (!windowId.isEmpty())
				return parameters.put("target", "window").put("windowId", windowId);
		}
		JSONObject bounds = selected != null ? selected.optJSONObject("bounds") : null;
		// Outside all-screens capture, usable target bounds become the capture region;
		// without them no region is sent.
		if (!"all_screens".equals(scope.kind()) && usable(bounds))
			parameters.put("region", new JSONObject(bounds.toString()));
		return parameters;
	}

	@Override public Screenshot screenshotResult(JSONObject capture) {
		JSONObject bounds = capture.optJSONObject("bounds");
		// Without bounds in the result, the frame is assumed to start at 0,0 with the reported
		// width and height, each 0 when absent; missing data becomes an empty string.
		return new Screenshot(capture.optString("data", ""), bounds != null
				? new JSONObject(bounds.toString())
				: new JSONObject().put("x", 0).put("y", 0).put("width", capture.optInt("width", 0))
						.put("height", capture.optInt("height", 0)));
	}

	@Override public String keyboardTargetFingerprint(JSONObject element) {
		// Window titles churn while typing; strip the title so the fingerprint stays stable
		// across the activity.
		JSONObject selector = element != null ? element.optJSONObject("selector") : null;
		// Without a selector the plain element fingerprint is used, titles included.
		if (selector == null)
			return elementFingerprint(element);
		// The title is removed from a copy, leaving the element's own selector unchanged.
		JSONObject copy = new JSONObject(selector.toString());
		JSONObject window = copy.optJSONObject("window");
		if (window != null)
			window.remove("title");
		return copy.toString();
	}

	@Override public String elementFingerprint(JSONObject element) {
		JSONObject selector = element != null ? element.optJSONObject("selector") : null;
		if (selector != null)
			return selector.toString();
		// The fallback joins four fields with "|", so role button with every other field absent
		// gives "|button||"; a null element gives an empty string.
		return element != null ? element.optString("bundleId", "") + "|" + element.optString("role", "") + "|"
				+ element.optString("identifier", "") + "|" + element.optString("title", "") : "";
	}

	// ---- Shortcut vocabulary -----------------------------------------------------------

	static final class MacosKeys implements KeyVocabulary {
		/**
		 * Holds no state, so one shared instance serves all callers.
		 */
		static final MacosKeys INSTANCE = new MacosKeys();

		/**
		 * Left and right modifier keys already collapse to one shared key in NAMED, so each
		 * modifier has a single token; other keys return null.
		 */
		@Override public String modifierToken(int virtualKey) {
			return switch (virtualKey) {
				case VK_COMMAND -> "CMD";
				case VK_CONTROL -> "CTRL";
				case VK_OPTION -> "OPTION";
				case VK_SHIFT -> "SHIFT";
				default -> null;
			};
		}

		@Override public boolean isCommandModifier(String modifier) {
			// SHIFT does not count here, so Shift plus a letter stays typed text in keyToken.
			return "CMD".equals(modifier) || "CTRL".equals(modifier) || "OPTION".equals(modifier);
		}

		@Override public boolean tapIsKeyPress(String modifier) {
			return false;
		}

		@Override public String keyToken(int virtualKey, Set<String> modifiers) {
			// Function keys from 0x70 upward are numbered from F1: 0x71 gives F2 and 0x87 gives
			// F24.
			String base;
			// Letters without a command modifier are typed text: Shift gives the uppercase letter,
			// otherwise lowercase, and no modifier is written into the token.
			if (virtualKey >= 'A' && virtualKey <= 'Z') {
				char letter = (char) virtualKey;
				// Command-like modifiers make the letter a shortcut: normalized uppercase.
				boolean command = modifiers.stream().anyMatch(this::isCommandModifier);
				if (!command)
					return modifiers.contains("SHIFT") ? String.valueOf(letter)
							: String.valueOf(Character.toLowerCase(letter));
				base = String.valueOf(letter);
			} else if (virtualKey >= '0' && virtualKey <= '9')
				base = String.valueOf((char) virtualKey);
			else if (virtualKey >= 0x70 && virtualKey <= 0x87)
				base = "F" + (virtualKey - 0x70 + 1);
			else
				base = named(virtualKey);
			// Modifier virtual keys are in none of the branches, so pressing Command or Shift
			// alone yields no token.
			if (base == null)
				return null;
			// Modifiers are joined in the set's iteration order; for example {CMD} with C gives
			// "CMD+C", and digits keep SHIFT as a modifier.
			return modifiers.isEmpty() ? base : String.join("+", modifiers) + "+" + base;
		}

		private static String named(int virtualKey) {
			return switch (virtualKey) {
				case 0x08 -> "BACKSPACE";
				case 0x09 -> "TAB";
				case 0x0D -> "ENTER";
				case 0x1B -> "ESCAPE";
				case 0x20 -> "SPACE";
				case 0x21 -> "PAGEUP";
				case 0x22 -> "PAGEDOWN";
				case 0x23 -> "END";
				case 0x24 -> "HOME";
				case 0x25 -> "LEFT";
				case 0x26 -> "UP";
				case 0x27 -> "RIGHT";
				case 0x28 -> "DOWN";
				case 0x2E -> "DELETE";
				default -> null;
			};
		}

		@Override public boolean containsCommandToken(JSONArray tokens) {
			// Command-modified keys, function keys ("F2") and Enter/Escape/Tab, bare or
			// modified, count as command tokens.
			for (int index = 0; index < tokens.length(); index++) {
				// Tokens are uppercased first, so "cmd+s" and "f2" match as well. A lone letter
				// "F" from Shift+F has length one and is not a command token.
				String token = tokens.optString(index, "").toUpperCase(Locale.ROOT);
				if (token.contains("CMD+") || token.contains("CTRL+") || token.contains("OPTION+")
						|| (token.startsWith("F") && token.length() > 1) || "ENTER".equals(token)
						|| "ESCAPE".equals(token) || "TAB".equals(token)
						// bare Backspace is a plain text-correction key and is not a command
						// token on its own.
						|| token.endsWith("+ENTER") || token.endsWith("+ESCAPE") || token.endsWith("+TAB"))
					return true;
			}
			// An empty array has no command token.
			return false;
		}
	}

	/**
	 * The helper client adapted to the platform-neutral Connection contract; one stable
	 * instance per client supports listener removal. All methods delegate unchanged.
	 */
	private static final class MacosConnection implements Connection {
		/**
		 * Package-visible so invalidate can hand the raw client back to the manager.
		 */
		final MacosAutomationClient client;
		/**
		 * Maps each neutral listener by identity to its single adapter, so removal passes the
		 * client the same adapter object it registered.
		 */
		private final Map<EventListener, MacosAutomationEventListener> listeners = new IdentityHashMap<>();

		MacosConnection(MacosAutomationClient client) {
			this.client = client;
		}

		@Override public JSONObject invoke(String method, JSONObject parameters, Duration timeout) {
			return client.invoke(method, parameters, timeout);
		}

		@Override public synchronized void addEventListener(EventListener listener) {
			// Adding the same listener again reuses its existing adapter instead of creating a new
			// one.
			client.addEventListener(listeners.computeIfAbsent(listener, known -> known::onEvent));
		}

		@Override public synchronized void removeEventListener(EventListener listener) {
			// An unknown listener finds no adapter, and the client is then not called.
			MacosAutomationEventListener adapter = listeners.remove(listener);
			if (adapter != null)
				client.removeEventListener(adapter);
		}

		@Override public boolean isOpen() {
			// wrap relies on this to decide which stale connections to drop.
			return client.isOpen();
		}
	}
}
