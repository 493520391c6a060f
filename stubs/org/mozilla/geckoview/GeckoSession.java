// Stand-in for the GeckoView engine: it runs no page, no script and no network. A load that the
// delegate allows is recorded in the session's history and reported as finished at once.
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class GeckoSession {
  public interface NavigationDelegate {
    int TARGET_WINDOW_CURRENT = 1;
    int TARGET_WINDOW_NEW = 2;

    class LoadRequest {
      public final String uri;
      public final int target;

      LoadRequest(String uri, int target) {
        this.uri = uri;
        this.target = target;
      }
    }

    default GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request) {
      return null;
    }

    default GeckoResult<GeckoSession> onNewSession(GeckoSession session, String uri) { return null; }

    default void onLocationChange(GeckoSession session, String url,
        List<PermissionDelegate.ContentPermission> perms, Boolean hasUserGesture) {}

    default void onCanGoBack(GeckoSession session, boolean canGoBack) {}

    default GeckoResult<String> onLoadError(GeckoSession session, String uri, WebRequestError error) {
      return null;
    }
  }

  public interface ProgressDelegate {
    default void onProgressChange(GeckoSession session, int progress) {}
  }

  public interface PermissionDelegate {
    class ContentPermission {}
  }

  private final WebExtension.SessionController extensions = new WebExtension.SessionController();
  private final List<String> history = new ArrayList<>();
  private int index = -1;
  private NavigationDelegate navigation;
  private ProgressDelegate progress;
  private GeckoRuntime runtime;
  private boolean active;

  public void open(GeckoRuntime runtime) { this.runtime = runtime; }

  public boolean isOpen() { return runtime != null; }

  public void close() { runtime = null; }

  public void setActive(boolean active) { this.active = active; }

  public boolean isActive() { return active; }

  public void setNavigationDelegate(NavigationDelegate delegate) { navigation = delegate; }

  public void setProgressDelegate(ProgressDelegate delegate) { progress = delegate; }

  public WebExtension.SessionController getWebExtensionController() { return extensions; }

  /** Asks onLoadRequest first; a denied load changes nothing. */
  public void loadUri(String uri) {
    request(uri, NavigationDelegate.TARGET_WINDOW_CURRENT, allowed -> {
      if (!allowed) return;
      history.subList(index + 1, history.size()).clear();
      history.add(uri);
      index++;
      show();
    });
  }

  public void reload() {
    if (index >= 0) show();
  }

  public void goBack() {
    if (index > 0) {
      index--;
      show();
    }
  }

  /**
   * Page side: the page opens a window. When both the load and the new session are allowed, the
   * returned session is opened and loads the uri, as the engine does.
   */
  public GeckoResult<GeckoSession> openWindow(String uri) {
    GeckoResult<GeckoSession> out = new GeckoResult<>();
    request(uri, NavigationDelegate.TARGET_WINDOW_NEW, allowed -> {
      if (!allowed) {
        out.complete(null);
        return;
      }
      navigation.onNewSession(this, uri).accept(child -> {
        if (child != null) {
          child.open(runtime);
          child.loadUri(uri);
        }
        out.complete(child);
      }, out::completeExceptionally);
    });
    return out;
  }

  /** Page side: a load of uri is asked for like any other, then fails. */
  public void failLoad(String uri) {
    request(uri, NavigationDelegate.TARGET_WINDOW_CURRENT, allowed -> {
      if (allowed) navigation.onLoadError(this, uri, new WebRequestError());
    });
  }

  private void request(String uri, int target, Consumer<Boolean> answer) {
    GeckoResult<AllowOrDeny> decision = navigation == null ? null
        : navigation.onLoadRequest(this, new NavigationDelegate.LoadRequest(uri, target));
    if (decision == null) answer.accept(true);
    else decision.accept(value -> answer.accept(value == AllowOrDeny.ALLOW), error -> answer.accept(false));
  }

  private void show() {
    if (progress != null) progress.onProgressChange(this, 100);
    if (navigation == null) return;
    navigation.onLocationChange(this, history.get(index), new ArrayList<>(), false);
    navigation.onCanGoBack(this, index > 0);
  }
}
