package vn.ellario.browser;

import java.net.IDN;
import java.net.URI;
import java.util.Locale;

public final class NavigationPolicy {
  public enum Decision { ALLOW, ASK, BLOCK }

  public static String origin(String raw) {
    try {
      URI u = new URI(raw);
      // URI leaves a Unicode host unparsed, so the authority is parsed again in ASCII.
      if (u.getHost() == null && u.getRawAuthority() != null) {
        u = new URI(u.getScheme() + "://" + IDN.toASCII(u.getRawAuthority()));
      }
      String scheme = u.getScheme().toLowerCase(Locale.ROOT);
      if (!scheme.equals("https") && !scheme.equals("http")) return null;
      if (u.getRawUserInfo() != null || u.getHost() == null) return null;
      String host = u.getHost().toLowerCase(Locale.ROOT);
      // Hosts are converted to ASCII so Unicode and punycode spellings compare equal; bracketed
      // IPv6 literals skip this.
      if (!host.startsWith("[")) host = IDN.toASCII(host, IDN.USE_STD3_ASCII_RULES);
      int port = u.getPort();
      if (port > 65535 || port < -1) return null;
      if ((scheme.equals("https") && port == 443) || (scheme.equals("http") && port == 80)) {
        port = -1;
      }
      return scheme + "://" + host + (port == -1 ? "" : ":" + port);
    } catch (Exception ignored) { return null; }
  }

  public static Decision decide(String sourceOrigin, String targetUrl) {
    String target = origin(targetUrl);
    if (target == null) return Decision.BLOCK;
    return target.equals(sourceOrigin) ? Decision.ALLOW : Decision.ASK;
  }

  public static String address(String text) {
    String target = text.trim();
    int separator = target.indexOf(':');
    if (separator < 0) {
      target = "https://" + target;
    } else if (target.matches("[^/?#:]+(:[0-9]+)?([/?#].*)?")) {
      target = "https://" + target;
    }
    return origin(target) == null ? null : target;
  }
}
