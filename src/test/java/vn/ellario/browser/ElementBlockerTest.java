/*
 * Drives the element blocker through Driver, with each test playing the content script. It
 * connects WebExtension ports named quiet_blocker, sends JSON messages into MainActivity, reads
 * back what the app posted, and answers dialogs as a user would. Confirmed selectors are checked
 * in the element_rules_v1 preferences, keyed by site origin. The same preferences feed the unblock
 * menu and the rules lists pushed to connected pages. The last test rebuilds the activity within
 * one test, so rules saved by the first activity must still be found by the second.
 */
package vn.ellario.browser;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ElementBlockerTest {
  /**
   * Rules are keyed by this origin without a trailing slash, while ports connect from page URLs
   * such as SITE + "/" or SITE + "/b".
   */
  private static final String SITE = "https://example.org";

  /**
   * Returns null rather than throwing when the app has posted nothing, so an empty port can be
   * compared directly.
   */
  private static String last(WebExtension.Port port) {
    return port.posted().isEmpty() ? null : port.posted().get(port.posted().size() - 1).toString();
  }

  /**
   * org.json parses leniently, so tests write single quotes and bare keys. Port.send hands the
   * message to the port's delegate at once, or drops it if none is set.
   */
  private static void send(WebExtension.Port port, String json) throws Exception {
    port.send(new JSONObject(json));
  }

  /**
   * Describes one matched div. The id comes back in the app's result message, which is how replies
   * are told apart: for example, select(2) answered with the neutral button yields
   * {"type":"result","id":2,"action":"parent"}.
   */
  private static String select(int id) {
    return "{type: 'select', id: " + id + ", selector: '#ad', count: 1, tag: 'div'}";
  }

  private static SharedPreferences rules(Driver d) {
    return d.activity.getSharedPreferences("element_rules_v1", Context.MODE_PRIVATE);
  }

  /**
   * An empty set stands for no saved rules, so isEmpty holds after unblocking whether the key was
   * removed or emptied.
   */
  private static Set<String> saved(Driver d) { return rules(d).getStringSet(SITE, new HashSet<>()); }

  @Test public void menuPicksAndUnblocks() throws Exception {
    Driver d = new Driver();
    d.blockMenu();
    // With no page loaded and no port connected, the block button only reports through the status
    // line.
    assertEquals("Bộ chặn chưa sẵn sàng trên trang này. Hãy tải lại trang HTTP/HTTPS.", d.status());
    d.open("example.org");
    WebExtension.Port port = Driver.connect(d.session(), SITE + "/");
    d.blockMenu();
    assertEquals("Chặn phần tử · " + SITE, d.title());
    // Item 0 starts pick mode: the app posts {"type":"pick"} to the page's port and sets a status.
    d.choose(0);
    assertEquals("{\"type\":\"pick\"}", last(port));
    assertEquals("Nhấn giữ lên quảng cáo/iframe. Nút Quay lại hủy chế độ chọn.", d.status());
    // Select id 1 raises the confirm dialog, and positive saves #ad. The page then opens a second
    // same-site tab, which needs its own approval.
    send(port, select(1));
    d.answer(BUTTON_POSITIVE);
    d.session().openWindow(SITE + "/b");
    d.answer(BUTTON_POSITIVE);
    WebExtension.Port other = Driver.connect(d.session(), SITE + "/b");
    d.blockMenu();
    // Once a rule exists, the menu lists an unblock item per selector after the pick item.
    assertArrayEquals(new CharSequence[] {"Chọn quảng cáo để chặn", "Bỏ chặn: #ad"},
        shadowOf(d.dialog()).getItems());
    d.choose(1);
    assertTrue(saved(d).isEmpty());
    assertEquals("Đã bỏ chặn phần tử.", d.status());
    // Unblocking pushes the empty rules list to the first tab's port and to the second tab's port.
    // anyMatch is used for the second port because it may have received other messages before this
    // one.
    assertEquals("{\"type\":\"rules\",\"rules\":[]}", last(port));
    assertTrue(other.posted().stream().anyMatch(m -> m.toString().equals("{\"type\":\"rules\",\"rules\":[]}")));
  }

  @Test public void confirmedSelectionIsSavedForTheSite() throws Exception {
    Driver d = new Driver();
    d.open("example.org");
    GeckoSession first = d.session();
    // This port stays in the first tab, which becomes a background tab once the second one opens;
    // it shows that confirmed rules reach other pages of the site.
    WebExtension.Port background = Driver.connect(first, SITE + "/");
    first.openWindow(SITE + "/b");
    d.answer(BUTTON_POSITIVE);
    WebExtension.Port port = Driver.connect(d.session(), SITE + "/b");
    send(port, select(1));
    assertEquals("Chặn phần tử đã viền đỏ?", d.title());
    d.answer(BUTTON_POSITIVE);
    assertEquals(Set.of("#ad"), saved(d));
    assertEquals("{\"type\":\"rules\",\"rules\":[\"#ad\"]}", last(background));
    assertEquals("{\"type\":\"result\",\"id\":1,\"action\":\"saved\"}", last(port));
    send(port, select(2));
    d.answer(BUTTON_NEUTRAL);
    assertEquals("{\"type\":\"result\",\"id\":2,\"action\":\"parent\"}", last(port));
    // Negative answers id 3 with cancel. That reply sits second from the end because the
    // back-pressed id 4 reply follows it. The counts prove each id is answered exactly once, even
    // though a dialog can end both by a button and by dismissal.
    send(port, select(3));
    d.answer(BUTTON_NEGATIVE);
    send(port, select(4));
    d.dialog().onBackPressed();
    Driver.idle();
    assertEquals(1, port.posted().stream().filter(m -> m.toString().contains("\"id\":3")).count());
    assertEquals(1, port.posted().stream().filter(m -> m.toString().contains("\"id\":4")).count());
    assertTrue(port.posted().get(port.posted().size() - 2).toString().contains("\"cancel\""));
    // Each is cancelled with no dialog: a selector matching two elements, an empty selector, a
    // 2049-character selector, and a message without an id. endsWith is used because the id
    // differs or is absent.
    for (String refused : new String[] {"{type: 'select', id: 5, selector: 'p', count: 2}",
        "{type: 'select', id: 5, selector: '', count: 1}",
        "{type: 'select', id: 5, selector: '" + "a".repeat(2049) + "', count: 1}",
        "{type: 'select', selector: 'p', count: 1}"}) {
      send(port, refused);
      assertNull(d.dialog());
      assertTrue(last(port).endsWith("\"action\":\"cancel\"}"));
    }
    // The background tab's port is not the active tab's, so its select is cancelled without a
    // dialog.
    send(background, select(6));
    assertNull(d.dialog());
    assertEquals("{\"type\":\"result\",\"id\":6,\"action\":\"cancel\"}", last(background));
    // While the cross-origin load approval is showing, select 7 is cancelled at once. Refusing the
    // load afterwards keeps the tab on SITE.
    d.session().loadUri("https://other.org/");
    send(port, select(7));
    assertEquals("{\"type\":\"result\",\"id\":7,\"action\":\"cancel\"}", last(port));
    d.answer(BUTTON_NEGATIVE);
    // Preferences are filled to 200 selectors directly. Confirming one more is refused with a
    // limit status, is answered cancel, and leaves the set at 200.
    Set<String> full = new HashSet<>();
    for (int rule = 0; rule < 200; rule++) full.add("#r" + rule);
    rules(d).edit().putStringSet(SITE, full).commit();
    send(port, select(8));
    d.answer(BUTTON_POSITIVE);
    assertEquals("Đã đạt 200 quy tắc cho website này.", d.status());
    assertEquals("{\"type\":\"result\",\"id\":8,\"action\":\"cancel\"}", last(port));
    assertEquals(200, saved(d).size());
  }

  @Test public void pagesGetTheirRulesOverOneTopLevelPort() throws Exception {
    Driver d = new Driver();
    d.open("example.org");
    WebExtension.Port port = Driver.connect(d.session(), SITE + "/");
    send(port, select(1));
    d.answer(BUTTON_POSITIVE);
    // The second activity must find #ad in preferences to post it on ready.
    d.controller.pause().stop().destroy();

    d = new Driver();
    d.open("example.org");
    GeckoSession session = d.session();
    // Refused at connect and disconnected at once: a sub-frame sender, a sender naming another
    // session than the one connected to, and a page that is not http or https.
    WebExtension.Port[] refused = {
        Driver.connect(session, SITE + "/", session, false),
        Driver.connect(session, SITE + "/", new GeckoSession(), true),
        Driver.connect(session, "about:blank")};
    for (WebExtension.Port each : refused) assertTrue(each.isDisconnected());
    // A second top-level port from the same page replaces the first. The old port is disconnected
    // and its ready gets no reply; ready on the new port returns the site's rules.
    WebExtension.Port old = Driver.connect(session, SITE + "/");
    port = Driver.connect(session, SITE + "/");
    assertTrue(old.isDisconnected());
    send(old, "{type: 'ready'}");
    send(port, "{type: 'ready'}");
    assertTrue(old.posted().isEmpty());
    assertEquals("{\"type\":\"rules\",\"rules\":[\"#ad\"]}", last(port));
    // Later messages still reach port, so closing a replaced port does not unregister its
    // successor.
    old.close();
    // Each navigation of the tab posts cancel: a same-origin load directly, and a cross-origin
    // load while its approval dialog is pending.
    session.loadUri(SITE + "/next");
    assertEquals("{\"type\":\"cancel\"}", last(port));
    port.posted().clear();
    session.loadUri("https://other.org/");
    assertEquals("{\"type\":\"cancel\"}", last(port));
    d.answer(BUTTON_NEGATIVE);
    port.posted().clear();
    // Opening the tabs dialog also posts cancel. Neutral there closes the only tab, which cancels
    // again, disconnects the port and leaves a new session in the view.
    d.click(d.control(2));
    assertEquals("{\"type\":\"cancel\"}", last(port));
    port.posted().clear();
    d.answer(BUTTON_NEUTRAL);
    assertEquals("{\"type\":\"cancel\"}", last(port));
    assertTrue(port.isDisconnected());
    assertNotSame(session, d.session());
  }
}
