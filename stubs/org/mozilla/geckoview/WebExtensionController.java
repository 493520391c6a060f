// Stand-in for the GeckoView engine: it runs no page, no script and no network.
package org.mozilla.geckoview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Installs built-in extensions from the app's assets; the extension's scripts are not run. */
public class WebExtensionController {
  private static final String ASSETS = "resource://android/assets/";
  private final Context context;

  WebExtensionController(Context context) { this.context = context; }

  /**
   * Completes on the main looper, as the engine answers later, with the extension whose
   * manifest.json names this id, or with an error.
   */
  public GeckoResult<WebExtension> ensureBuiltIn(String uri, String id) {
    GeckoResult<WebExtension> result = new GeckoResult<>();
    new Handler(Looper.getMainLooper()).post(() -> {
      try {
        if (!uri.startsWith(ASSETS)) throw new IllegalArgumentException("Not a built-in: " + uri);
        JSONObject manifest;
        try (InputStream in = context.getAssets().open(uri.substring(ASSETS.length()) + "manifest.json")) {
          manifest = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String found = manifest.getJSONObject("browser_specific_settings")
            .getJSONObject("gecko").getString("id");
        if (!found.equals(id)) throw new IllegalArgumentException("Extension id is " + found);
        result.complete(new WebExtension());
      } catch (Exception e) {
        result.completeExceptionally(e);
      }
    });
    return result;
  }
}
