// Stand-in for the GeckoView engine: it runs no page, no script and no network.
package org.mozilla.geckoview;

public enum AllowOrDeny { ALLOW, DENY }
