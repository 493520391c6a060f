package vn.ellario.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives MainActivity as a user does; its views are found by their place in its layout. */
final class Driver {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  private final ViewGroup root;

  Driver() { this(Robolectric.buildActivity(MainActivity.class).setup()); }

  Driver(ActivityController<MainActivity> controller) {
    this.controller = controller;
    activity = controller.get();
    root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  GeckoSession session() { return ((GeckoView) root.getChildAt(6)).getSession(); }

  EditText address() { return (EditText) ((ViewGroup) root.getChildAt(1)).getChildAt(0); }

  String status() { return ((TextView) root.getChildAt(4)).getText().toString(); }

  int progress() { return ((ProgressBar) root.getChildAt(5)).getProgress(); }

  Button control(int index) { return (Button) ((ViewGroup) root.getChildAt(2)).getChildAt(index); }

  void click(Button button) {
    button.performClick();
    idle();
  }

  /** Types text into the address field and presses "Đi". */
  void go(String text) {
    address().setText(text);
    click((Button) ((ViewGroup) root.getChildAt(1)).getChildAt(1));
  }

  void back() { click(control(0)); }

  void reload() { click(control(1)); }

  void blockMenu() { click((Button) root.getChildAt(3)); }

  /** The dialog now showing, or null. */
  AlertDialog dialog() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    return dialog != null && dialog.isShowing() ? dialog : null;
  }

  String title() { return shadowOf(dialog()).getTitle().toString(); }

  /** The text of an approval prompt. */
  String body() {
    return ((TextView) ((ScrollView) shadowOf(dialog()).getView()).getChildAt(0)).getText().toString();
  }

  void answer(int button) {
    dialog().getButton(button).performClick();
    idle();
  }

  void choose(int item) {
    shadowOf(dialog()).clickOnItem(item);
    idle();
  }

  /** Loads url in the active tab and allows it. */
  void open(String url) {
    go(url);
    answer(AlertDialog.BUTTON_POSITIVE);
  }

  /** The blocker's content script connecting from the top frame of the page url in session. */
  static WebExtension.Port connect(GeckoSession session, String url) {
    return connect(session, url, session, true);
  }

  /** The same, as the engine names the sender's session and frame. */
  static WebExtension.Port connect(GeckoSession session, String url, GeckoSession from, boolean topLevel) {
    return session.getWebExtensionController().connect("quiet_blocker",
        new WebExtension.MessageSender(url, from, topLevel));
  }
}
