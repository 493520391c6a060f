package vn.ellario.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void startsWithToolbarBlankTabAndReadyBlocker() {
    Driver d = new Driver();
    assertEquals("Tab 1", d.control(2).getText().toString());
    assertEquals("", d.address().getText().toString());
    assertNotNull(d.session());
    assertEquals("Nhấn giữ quảng cáo để chặn; mục Chặn cho phép bỏ chặn.", d.status());
    assertNull(d.dialog());
  }
}
