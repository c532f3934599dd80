/*
 * Stand-in for DCloud's page handle (HTML5+ runtime, not served here): an open page of the app,
 * with the members that the app calls.
 */
package io.dcloud.common.DHInterface;

public interface IWebview {
    /** The URL that the page was opened with. */
    String getOriginalUrl();

    /** The page's file name. */
    String obtainUrl();

    /** Runs script in the page. */
    void evalJS(String js);
}
