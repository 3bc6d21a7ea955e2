package soltenix.recorder.core.desktop;

import java.time.Duration;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** What an operating system supplies to desktop recording. */
public interface DesktopCaptureBackend {
	String platform();

	String sourceLabel();

	String logTag();

	String providerUnavailableMessage();

	KeyVocabulary keys();

	/** The helper connection, started when needed; null when there is none. */
	Connection client();

	/** The open connection, or null; starts nothing. */
	Connection currentClient();

	void invalidate(Connection failed);

	String errorCode(RuntimeException failure);

	String missingPermission(RuntimeException failure);

	boolean restartAfterGrant(String permission);

	JSONObject normalize(JSONObject event);

	boolean ignore(JSONObject event, JSONObject element, CaptureScope scope);

	void describeTarget(JSONObject semantic, JSONObject element, JSONObject source);

	JSONObject screenshotParameters(JSONObject semantic, CaptureScope scope);

	Screenshot screenshotResult(JSONObject capture);

	String keyboardTargetFingerprint(JSONObject element);

	String elementFingerprint(JSONObject element);

	/** How the platform's keys become shortcut tokens. */
	interface KeyVocabulary {
		String modifierToken(int virtualKey);

		boolean isCommandModifier(String modifier);

		/** True when pressing and releasing the modifier alone is a key press of its own. */
		boolean tapIsKeyPress(String modifier);

		String keyToken(int virtualKey, Set<String> modifiers);

		boolean containsCommandToken(JSONArray tokens);
	}

	interface Connection {
		JSONObject invoke(String method, JSONObject parameters, Duration timeout);

		void addEventListener(EventListener listener);

		void removeEventListener(EventListener listener);

		boolean isOpen();
	}

	@FunctionalInterface
	interface EventListener {
		void onEvent(JSONObject event);
	}

	/** What a recording captures. */
	final class CaptureScope {
		/** The selected screen or application; null for all screens. */
		public final JSONObject captureTarget;
		public final boolean mixedMode;
		public final boolean browserCaptureAvailable;
		/** The generation the host's own windows are excluded under, or null. */
		public final Long exclusionOwnerGeneration;

		public CaptureScope(JSONObject captureTarget, boolean mixedMode, boolean browserCaptureAvailable,
				Long exclusionOwnerGeneration) {
			this.captureTarget = captureTarget;
			this.mixedMode = mixedMode;
			this.browserCaptureAvailable = browserCaptureAvailable;
			this.exclusionOwnerGeneration = exclusionOwnerGeneration;
		}

		/** The target's kind: screen, application or all_screens. */
		public String kind() {
			String kind = captureTarget != null ? captureTarget.optString("kind", "") : "";
			return kind.isEmpty() ? "all_screens" : kind;
		}
	}

	record Screenshot(String data, JSONObject bounds) {
	}
}
