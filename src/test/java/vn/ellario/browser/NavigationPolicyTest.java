/*
 * Unit tests of NavigationPolicy's static helpers. origin reduces an http or https URL to scheme,
 * host and a non-default port. decide compares a current origin with a target URL. address turns
 * typed text into a URL.
 */
package vn.ellario.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NavigationPolicyTest {
  @Test public void originNormalisesWebAddressesOnly() {
    // Scheme and host are lowercased, default ports 443 and 80 are dropped, IPv6 literals keep
    // their brackets, and Unicode hosts become punycode so both spellings compare equal.
    assertEquals("https://example.org", NavigationPolicy.origin("HTTPS://Example.ORG:443/a?b#c"));
    assertEquals("http://example.org", NavigationPolicy.origin("http://example.org:80"));
    assertEquals("http://example.org:8080", NavigationPolicy.origin("http://example.org:8080/"));
    assertEquals("https://[::1]:8443", NavigationPolicy.origin("https://[::1]:8443/"));
    assertEquals("https://xn--bcher-kva.de", NavigationPolicy.origin("https://bücher.de/x"));
    assertEquals("https://xn--bcher-kva.de:8443", NavigationPolicy.origin("https://Bücher.de:8443"));
    assertEquals(NavigationPolicy.origin("https://bücher.de"),
        NavigationPolicy.origin("https://xn--bcher-kva.de"));
    // Userinfo, a port above 65535, an underscore in the host, another scheme, or no scheme at all
    // give null.
    assertNull(NavigationPolicy.origin("https://user@host.com/"));
    assertNull(NavigationPolicy.origin("https://user@bücher.de/"));
    assertNull(NavigationPolicy.origin("https://host.com:99999/"));
    assertNull(NavigationPolicy.origin("https://bad_host.com/"));
    assertNull(NavigationPolicy.origin("intent://scan#Intent;end"));
    assertNull(NavigationPolicy.origin("example.org"));
  }

  @Test public void decideAllowsOnlyTheSameOrigin() {
    // Equal origins after normalising allow. A different scheme or no current origin asks. A
    // target with no origin is blocked.
    assertEquals(NavigationPolicy.Decision.ALLOW,
        NavigationPolicy.decide("https://a.com", "https://A.com:443/page"));
    assertEquals(NavigationPolicy.Decision.ASK, NavigationPolicy.decide("https://a.com", "http://a.com/"));
    assertEquals(NavigationPolicy.Decision.ASK, NavigationPolicy.decide(null, "https://a.com/"));
    assertEquals(NavigationPolicy.Decision.BLOCK, NavigationPolicy.decide("https://a.com", "mailto:x@a.com"));
  }

  @Test public void addressCompletesBareHostsAndRefusesOtherSchemes() {
    // Trimmed text without a scheme gets https, even when its path or query holds a colon or a
    // URL. Explicit http stays, while other schemes, userinfo and empty text give null.
    assertEquals("https://example.org", NavigationPolicy.address("  example.org "));
    assertEquals("https://localhost:8080/x", NavigationPolicy.address("localhost:8080/x"));
    assertEquals("https://a.com/x:y?q=https://b", NavigationPolicy.address("a.com/x:y?q=https://b"));
    assertEquals("http://a.com/", NavigationPolicy.address("http://a.com/"));
    assertNull(NavigationPolicy.address("mailto:a@b.c"));
    assertNull(NavigationPolicy.address("ftp://a.com/"));
    assertNull(NavigationPolicy.address("https://user@host.com"));
    assertNull(NavigationPolicy.address(""));
  }
}
