// Stand-in for the GeckoView engine: it runs no page, no script and no network.
package org.mozilla.geckoview;

/** Why a load failed; the stand-in only reports that it did. */
public class WebRequestError extends Exception {}
