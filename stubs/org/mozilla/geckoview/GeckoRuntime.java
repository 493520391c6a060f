// Stand-in for the GeckoView engine: it runs no page, no script and no network.
package org.mozilla.geckoview;

import android.content.Context;

public class GeckoRuntime {
  private final WebExtensionController extensions;

  private GeckoRuntime(Context context) { extensions = new WebExtensionController(context); }

  public static GeckoRuntime create(Context context) { return new GeckoRuntime(context); }

  public WebExtensionController getWebExtensionController() { return extensions; }
}
