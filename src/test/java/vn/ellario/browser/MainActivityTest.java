/*
 * Checks MainActivity's visible behaviour through Driver, reading the address field, status line,
 * progress bar and tab button after each action. Approvals are answered through whichever dialog
 * Robolectric reports as showing. Navigation comes from both sides: typing in the address field
 * plays the user, while loadUri, openWindow and failLoad on a GeckoSession play the page. The two
 * title constants tell a current-tab load prompt from a new-tab prompt.
 */
package vn.ellario.browser;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.inputmethod.EditorInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String ASK_LOAD = "Cho phép chuyển địa chỉ?";
  private static final String ASK_TAB = "Cho phép mở tab mới?";

  /**
   * The app rewrites this field to the loaded URL and leaves the typed text when a load is refused
   * or invalid.
   */
  private static String address(Driver d) { return d.address().getText().toString(); }

  @Test public void startsWithToolbarBlankTabAndReadyBlocker() {
    Driver d = new Driver();
    // The third control button shows the tab label; a new activity starts with one tab and an
    // empty address.
    assertEquals("Tab 1", d.control(2).getText().toString());
    assertEquals("", address(d));
    assertNotNull(d.session());
    assertEquals("Nhấn giữ quảng cáo để chặn; mục Chặn cho phép bỏ chặn.", d.status());
    assertNull(d.dialog());
  }

  @Test public void typedAddressAsksForANewOriginOnly() {
    // Built with create() only and the main looper not idled. A GO press here gets a status
    // message instead of a load prompt.
    Driver starting = new Driver(Robolectric.buildActivity(MainActivity.class).create());
    starting.address().setText("example.org");
    starting.address().onEditorAction(EditorInfo.IME_ACTION_GO);
    assertEquals("Đang khởi động bộ chặn phần tử, vui lòng thử lại sau giây lát.", starting.status());

    Driver d = new Driver();
    d.go("example.org");
    assertEquals(ASK_LOAD, d.title());
    // From a blank tab any typed address asks. The body gives the current origin (or the blank-tab
    // label), the target origin and the full URL.
    assertEquals("Từ: Tab trống\n\nĐến: https://example.org\n\nURL: https://example.org", d.body());
    // Refusing keeps the typed text and zero progress. GO from the keyboard asks again, and
    // allowing loads the page to 100.
    d.answer(BUTTON_NEGATIVE);
    assertEquals("example.org", address(d));
    assertEquals(0, d.progress());
    d.address().onEditorAction(EditorInfo.IME_ACTION_GO);
    d.answer(BUTTON_POSITIVE);
    assertEquals("https://example.org", address(d));
    assertEquals(100, d.progress());
    // Same origin as the current page, so it loads without a prompt.
    d.go("example.org/b");
    assertNull(d.dialog());
    assertEquals("https://example.org/b", address(d));
    // An address with another scheme, with userinfo, or empty only sets the status and leaves the
    // field as typed.
    for (String invalid : new String[] {"mailto:a@b.c", "https://user@host.com", ""}) {
      d.go(invalid);
      assertEquals("Địa chỉ không hợp lệ. Chỉ hỗ trợ HTTP/HTTPS, không chứa tài khoản.", d.status());
      assertEquals(invalid, address(d));
    }
  }

  @Test public void pageLinksAskForOtherOriginsAndBlockOtherSchemes() {
    Driver d = new Driver();
    d.open("example.org");
    GeckoSession page = d.session();
    page.loadUri("https://example.org/same");
    assertNull(d.dialog());
    assertEquals("https://example.org/same", address(d));
    // A non-web scheme from the page is blocked outright, with a status message and no dialog.
    page.loadUri("intent://scan#Intent;end");
    assertNull(d.dialog());
    assertEquals("Đã chặn địa chỉ không hỗ trợ / yêu cầu mở ứng dụng ngoài.", d.status());
    page.loadUri("https://other.org/");
    assertEquals("Từ: https://example.org\n\nĐến: https://other.org\n\nURL: https://other.org/", d.body());
    // Refusing leaves the address on the last allowed page. The next same-origin load needs no
    // prompt, so the refusal did not change the tab's origin.
    d.answer(BUTTON_NEGATIVE);
    assertEquals("https://example.org/same", address(d));
    page.loadUri("https://example.org/again");
    assertNull(d.dialog());
    assertEquals("https://example.org/again", address(d));
  }

  @Test public void pageOpensTabsOnlyWhenAllowed() {
    Driver d = new Driver();
    d.open("example.org");
    GeckoSession first = d.session();
    List<GeckoSession> given = new ArrayList<>();
    // Each openWindow result lands in given: null for a blocked scheme, null for a refused tab,
    // and the new session for an allowed one.
    first.openWindow("intent://scan").accept(given::add, null);
    assertNull(d.dialog());
    first.openWindow("about:blank").accept(given::add, null);
    assertEquals(ASK_TAB, d.title());
    assertTrue(d.body().contains("Đích: Tab trống"));
    d.answer(BUTTON_NEGATIVE);
    first.openWindow("https://other.org/").accept(given::add, null);
    d.answer(BUTTON_POSITIVE);
    assertEquals(Arrays.asList(null, null, d.session()), given);
    assertNull(d.dialog());
    assertEquals("https://other.org/", address(d));
    assertEquals("Tab 2", d.control(2).getText().toString());
    // The tabs are filled to 20. A 21st request shows no dialog and gets a null session, so 20 is
    // the cap.
    for (int tab = 3; tab <= 20; tab++) {
      d.session().openWindow("about:blank");
      d.answer(BUTTON_POSITIVE);
    }
    assertEquals("Tab 20", d.control(2).getText().toString());
    d.session().openWindow("https://other.org/").accept(given::add, null);
    assertNull(d.dialog());
    assertNull(given.get(3));
  }

  @Test public void tabsDialogSwitchesOpensAndCloses() {
    Driver d = new Driver();
    d.open("example.org");
    GeckoSession first = d.session();
    d.click(d.control(2));
    // Positive in the tabs dialog asks to open a blank tab, which then needs its own new-tab
    // approval.
    d.answer(BUTTON_POSITIVE);
    assertEquals(ASK_TAB, d.title());
    d.answer(BUTTON_POSITIVE);
    GeckoSession blank = d.session();
    assertNotSame(first, blank);
    assertEquals("Tab 2", d.control(2).getText().toString());
    d.click(d.control(2));
    assertArrayEquals(new CharSequence[] {"https://example.org", "● Tab trống"},
        shadowOf(d.dialog()).getItems());
    d.choose(0);
    assertSame(first, d.session());
    assertEquals("https://example.org", address(d));
    d.click(d.control(2));
    // Neutral closes the active tab and switches to the remaining one. Closing the last tab opens
    // a fresh session labelled Tab 1, so a session is always shown.
    d.answer(BUTTON_NEUTRAL);
    assertSame(blank, d.session());
    assertFalse(first.isOpen());
    d.click(d.control(2));
    d.answer(BUTTON_NEUTRAL);
    assertNotSame(blank, d.session());
    assertTrue(d.session().isOpen());
    assertEquals("Tab 1", d.control(2).getText().toString());
  }

  @Test public void backFollowsTheEngineAndReloadReloads() {
    Driver d = new Driver();
    d.open("example.org");
    d.session().loadUri("https://example.org/b");
    d.address().setText("edited");
    // Reload ignores the edited text and restores the field to the page's URL.
    d.reload();
    assertEquals("https://example.org/b", address(d));
    d.back();
    assertEquals("https://example.org", address(d));
    d.session().loadUri("https://example.org/c");
    // The /c load cut /b from history, leaving example.org then /c. The first back returns to
    // example.org; the second, with nothing left to go back to, finishes the activity.
    d.activity.onBackPressed();
    assertEquals("https://example.org", address(d));
    assertFalse(d.activity.isFinishing());
    d.activity.onBackPressed();
    assertTrue(d.activity.isFinishing());
  }

  @Test public void feedbackFollowsTheActiveTabAndLoadErrorsRevertTheOrigin() {
    Driver d = new Driver();
    d.open("example.org");
    GeckoSession first = d.session();
    first.openWindow("https://other.org/");
    d.answer(BUTTON_POSITIVE);
    // Loads in a background tab touch neither progress nor address, which follow the active tab.
    first.loadUri("https://example.org/background");
    assertEquals(0, d.progress());
    assertEquals("https://other.org/", address(d));
    // The failed cross-origin load is allowed, then reports an error status. The tab's origin
    // reverts, so loading third.org again asks once more.
    d.session().failLoad("https://third.org/");
    d.answer(BUTTON_POSITIVE);
    assertEquals("Không tải được trang. Kiểm tra mạng và địa chỉ rồi thử lại.", d.status());
    d.session().loadUri("https://third.org/");
    assertEquals(ASK_LOAD, d.title());
  }

  @Test public void promptsComeOneAtATimeFromTheActiveTabInTheForeground() {
    Driver d = new Driver();
    d.open("example.org");
    GeckoSession first = d.session();
    List<GeckoSession> given = new ArrayList<>();
    first.loadUri("https://other.org/");
    AlertDialog prompt = d.dialog();
    // A new-tab request arriving while a prompt shows does not replace that prompt. By the time
    // the activity is destroyed it has been answered null.
    first.openWindow("https://new.org/").accept(given::add, null);
    assertSame(prompt, d.dialog());
    // Typing an address dismisses the showing prompt, and the typed same-origin load goes ahead.
    d.go("example.org/typed");
    assertFalse(prompt.isShowing());
    assertEquals("https://example.org/typed", address(d));
    first.openWindow("https://new.org/").accept(given::add, null);
    d.answer(BUTTON_POSITIVE);
    // first is now a background tab, so its cross-origin load shows no prompt.
    first.loadUri("https://other.org/");
    assertNull(d.dialog());
    d.session().loadUri("https://other.org/");
    prompt = d.dialog();
    // Opening the tabs dialog dismisses a showing prompt; item 0 switches back to first.
    d.click(d.control(2));
    assertFalse(prompt.isShowing());
    d.choose(0);
    assertSame(first, d.session());
    // While paused, the active session is inactive and its prompts are held back until resume.
    d.controller.pause();
    assertFalse(d.session().isActive());
    d.session().loadUri("https://other.org/");
    assertNull(d.dialog());
    d.controller.resume();
    assertTrue(d.session().isActive());
    // Destroying the activity closes every open tab's session.
    d.controller.pause().stop().destroy();
    assertNull(given.get(0));
    assertFalse(first.isOpen());
    assertFalse(given.get(1).isOpen());
  }
}
