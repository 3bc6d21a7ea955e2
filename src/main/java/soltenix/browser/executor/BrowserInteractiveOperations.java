package soltenix.browser.executor;

import java.util.Set;

/** The operations the browser extension carries out for the interactive runtime. */
public final class BrowserInteractiveOperations {
    private BrowserInteractiveOperations() {
    }

    public static Set<String> operationTypes() {
        return Set.of("browser.element.get", "browser.element.wait", "browser.element.click", "browser.element.input");
    }
}
