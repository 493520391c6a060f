// Stand-in for the GeckoView engine: it runs no page, no script and no network.
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** An installed extension. The page side (connect, send, close, posted) is played by tests. */
public class WebExtension {
  public interface MessageDelegate {
    default void onConnect(Port port) {}
  }

  public interface PortDelegate {
    default void onPortMessage(Object message, Port port) {}

    default void onDisconnect(Port port) {}
  }

  public static class MessageSender {
    public final String url;
    public final GeckoSession session;
    private final boolean topLevel;

    public MessageSender(String url, GeckoSession session, boolean topLevel) {
      this.url = url;
      this.session = session;
      this.topLevel = topLevel;
    }

    public boolean isTopLevel() { return topLevel; }
  }

  public static class Port {
    public final MessageSender sender;
    private final List<JSONObject> posted = new ArrayList<>();
    private PortDelegate delegate;
    private boolean disconnected;

    Port(MessageSender sender) { this.sender = sender; }

    public void postMessage(JSONObject message) { posted.add(message); }

    public void disconnect() { disconnected = true; }

    public void setDelegate(PortDelegate delegate) { this.delegate = delegate; }

    /** Page side: the content script sends a message. */
    public void send(Object message) {
      if (delegate != null) delegate.onPortMessage(message, this);
    }

    /** Page side: the content script's end closes, as when its page goes away. */
    public void close() {
      if (delegate != null) delegate.onDisconnect(this);
    }

    /** Page side: what the app posted, oldest first. */
    public List<JSONObject> posted() { return posted; }

    public boolean isDisconnected() { return disconnected; }
  }

  /** One session's message delegates, keyed by the native app name that scripts connect to. */
  public static class SessionController {
    private final Map<String, MessageDelegate> delegates = new HashMap<>();

    public void setMessageDelegate(WebExtension extension, MessageDelegate delegate, String nativeApp) {
      if (delegate == null) delegates.remove(nativeApp); else delegates.put(nativeApp, delegate);
    }

    /** Page side: a content script calls connectNative(nativeApp). */
    public Port connect(String nativeApp, MessageSender sender) {
      Port port = new Port(sender);
      MessageDelegate delegate = delegates.get(nativeApp);
      if (delegate == null) port.disconnect(); else delegate.onConnect(port);
      return port;
    }
  }
}
