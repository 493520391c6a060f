/*
 * Runs a GeckoView browser in which each tab is a session with its own navigation delegate, and
 * every load to a new origin or request to open a tab must be approved in a modal dialog. Gecko's
 * requests arrive in onLoadRequest and onNewSession, which consult NavigationPolicy and then call
 * ask; ask holds at most one pending callback, which finishApproval or cancelApproval completes at
 * most once. Only the active tab is shown in the GeckoView, and only it may prompt or update the
 * address bar, status line and progress bar. An ElementBlocker is told when sessions are
 * registered, selected and removed, and it is cancelled whenever a prompt or navigation starts.
 */
package vn.ellario.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebRequestError;

public final class MainActivity extends Activity {
  /**
   * Per-tab state. origin is the origin this tab may load without asking; null marks a blank tab,
   * and every web load from it prompts because no origin equals null. back mirrors Gecko's last
   * onCanGoBack report.
   */
  private static final class Tab {
    final GeckoSession session = new GeckoSession();
    String url = "";
    String origin;
    boolean back;
  }

  /**
   * Static, so the runtime is created only on the first onCreate and is reused by later instances
   * of the activity.
   */
  private static GeckoRuntime runtime;
  private final List<Tab> tabs = new ArrayList<>();
  private Tab active;
  private GeckoView web;
  private EditText address;
  private ProgressBar progress;
  private Button tabButton;
  private TextView status;
  /**
   * Callback of the dialog now showing; while it is non-null, ask refuses further prompts and the
   * blocker's predicate returns false.
   */
  private Consumer<Boolean> pending;
  private AlertDialog approval;
  private ElementBlocker blocker;
  /**
   * True only between onResume and onPause; prompts are refused and sessions are kept inactive
   * while it is false.
   */
  private boolean foreground;

  @Override public void onCreate(Bundle b) {
    super.onCreate(b);
    if (runtime == null) runtime = GeckoRuntime.create(getApplicationContext());
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(0xfff5f8f6);
    // Pads the root by the system window insets so the toolbar and page stay clear of the status
    // and navigation bars.
    root.setOnApplyWindowInsetsListener((v, i) -> {
      v.setPadding(i.getSystemWindowInsetLeft(), i.getSystemWindowInsetTop(),
          i.getSystemWindowInsetRight(), i.getSystemWindowInsetBottom());
      return i;
    });
    TextView title = new TextView(this);
    title.setText("QUIET BROWSER  ·  Bạn quyết định");
    title.setTextColor(0xff115e4c);
    title.setTextSize(16);
    title.setPadding(16, 12, 16, 8);
    root.addView(title);
    LinearLayout bar = new LinearLayout(this);
    address = new EditText(this);
    address.setSingleLine(true); address.setHint("Nhập tên miền hoặc https://…");
    address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    address.setImeOptions(EditorInfo.IME_ACTION_GO); address.setTextSize(14);
    address.setSelectAllOnFocus(true);
    bar.addView(address, new LinearLayout.LayoutParams(0, dp(52), 1));
    bar.addView(button("Đi", this::navigate));
    root.addView(bar);
    LinearLayout controls = new LinearLayout(this);
    controls.addView(button("←", this::back), new LinearLayout.LayoutParams(0, dp(52), 1));
    controls.addView(button("Tải lại", () -> {cancelApproval(); active.session.reload();}),
        new LinearLayout.LayoutParams(0, dp(52), 1));
    tabButton = button("Tab 1", this::showTabs);
    controls.addView(tabButton, new LinearLayout.LayoutParams(0, dp(52), 1));
    root.addView(controls);
    root.addView(button("Chặn / Bỏ chặn phần tử", () -> {cancelApproval(); blocker.menu();}));
    status = new TextView(this);
    status.setText("Mở tab mới / đổi domain đều cần bạn cho phép.");
    status.setPadding(16, 6, 16, 10); status.setTextSize(12);
    root.addView(status);
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(100); root.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3));
    web = new GeckoView(this);
    root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(root);
    // The blocker may show its own UI only while the activity is in the foreground, no approval
    // prompt is pending and the activity is not finishing; its messages go to the status line.
    blocker = new ElementBlocker(this, runtime,
        () -> foreground && pending == null && !isFinishing(), text -> status.setText(text));

    address.setOnEditorActionListener((v, a, e) -> {
      if (a == EditorInfo.IME_ACTION_GO) { navigate(); return true; }
      return false;
    });
    // The first tab has no origin, so even a typed address prompts before its first load.
    Tab first = makeTab(null);
    first.session.open(runtime);
    tabs.add(first);
    select(first);
  }

  private Button button(String text, Runnable action) {
    Button b = new Button(this); b.setText(text); b.setAllCaps(false);
    b.setOnClickListener(v -> action.run()); return b;
  }
  private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

  private void navigate() {
    if (blocker.isStarting()) {
      status.setText("Đang khởi động bộ chặn phần tử, vui lòng thử lại sau giây lát.");
      return;
    }
    // Returns null for anything that does not normalise to an http or https origin, including
    // input carrying user info.
    String target = NavigationPolicy.address(address.getText().toString());
    if (target == null) {
      status.setText("Địa chỉ không hợp lệ. Chỉ hỗ trợ HTTP/HTTPS, không chứa tài khoản.");
      return;
    }
    // An open prompt is resolved as a denial before the new load starts, so its GeckoResult never
    // stays unanswered.
    cancelApproval();
    web.requestFocus();
    ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE))
        .hideSoftInputFromWindow(address.getWindowToken(), 0);
    // This still passes through onLoadRequest, so a typed address on a different origin prompts
    // like a link would.
    active.session.loadUri(target);
  }

  private Tab makeTab(String origin) {
    Tab tab = new Tab(); tab.origin = origin;
    // The delegate captures this tab, and the tab == active checks keep background tabs from
    // touching the shared views.
    tab.session.setNavigationDelegate(new GeckoSession.NavigationDelegate() {
      @Override public GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession s, LoadRequest req) {
        // A request to open a new window is let through for web or about:blank targets; whether a
        // tab is actually created is asked separately in onNewSession.
        if (req.target == GeckoSession.NavigationDelegate.TARGET_WINDOW_NEW) {
          boolean safe = NavigationPolicy.origin(req.uri) != null || "about:blank".equals(req.uri);
          return GeckoResult.fromValue(safe ? AllowOrDeny.ALLOW : AllowOrDeny.DENY);
        }
        if (tab == active) blocker.cancel();
        if ("about:blank".equals(req.uri)) return GeckoResult.fromValue(AllowOrDeny.ALLOW);
        NavigationPolicy.Decision decision = NavigationPolicy.decide(tab.origin, req.uri);
        if (decision == NavigationPolicy.Decision.BLOCK) {
          if (tab == active) status.setText("Đã chặn địa chỉ không hỗ trợ / yêu cầu mở ứng dụng ngoài.");
          return GeckoResult.fromValue(AllowOrDeny.DENY);
        }
        if (decision == NavigationPolicy.Decision.ALLOW) return GeckoResult.fromValue(AllowOrDeny.ALLOW);
        GeckoResult<AllowOrDeny> out = new GeckoResult<>();
        ask(tab, "Cho phép chuyển địa chỉ?", "Từ: " + (tab.origin == null ? "Tab trống" : tab.origin) +
            "\n\nĐến: " + NavigationPolicy.origin(req.uri) + "\n\nURL: " + req.uri,
            allow -> {
              tab.origin = NavigationPolicy.origin(allow ? req.uri : tab.url);
              out.complete(allow ? AllowOrDeny.ALLOW : AllowOrDeny.DENY);
            });
        return out;
      }

      @Override public GeckoResult<GeckoSession> onNewSession(GeckoSession s, String uri) {
        GeckoResult<GeckoSession> out = new GeckoResult<>();
        // Completing with null refuses the new session without asking.
        if (NavigationPolicy.origin(uri) == null && !"about:blank".equals(uri)) {
          out.complete(null); return out;
        }
        ask(tab, "Cho phép mở tab mới?", "Trang hiện tại: " +
                (tab.origin == null ? "Tab trống" : tab.origin) +
                "\n\nĐích: " + (NavigationPolicy.origin(uri) != null
                ? NavigationPolicy.origin(uri) : "Tab trống")
                + "\n\nURL: " + uri + "\n\nCho phép một lần cho tab và địa chỉ này.",
            allow -> {
              if (!allow) { out.complete(null); return; }
              // The child starts with the target's origin, so the load it was opened for is
              // decided ALLOW and does not prompt a second time.
              Tab child = makeTab(NavigationPolicy.origin(uri));
              tabs.add(child); out.complete(child.session);
              // Selection is posted so it runs after this callback returns, and it is skipped if
              // the activity was destroyed or the child closed in the meantime.
              web.post(() -> {
                if (!isDestroyed() && tabs.contains(child)) select(child);
              });
            });
        return out;
      }

      @Override public void onLocationChange(GeckoSession s, String url,
          List<GeckoSession.PermissionDelegate.ContentPermission> perms, Boolean hasUserGesture) {
        // A null URL is stored as an empty string, so the tab-list labels never see null; origin
        // of it is null.
        tab.url = url == null ? "" : url;
        if (tab == active) address.setText(tab.url);
      }

      @Override public void onCanGoBack(GeckoSession s, boolean b) { tab.back = b; }

      @Override public GeckoResult<String> onLoadError(GeckoSession s, String uri, WebRequestError e) {
        // A failed load reverts the origin to that of the URL the tab still shows, undoing an
        // approval granted for the failed target.
        tab.origin = NavigationPolicy.origin(tab.url);
        if (tab == active) {
          status.setText("Không tải được trang. Kiểm tra mạng và địa chỉ rồi thử lại.");
        }
        return GeckoResult.fromValue(null);
      }
    });
    tab.session.setProgressDelegate(new GeckoSession.ProgressDelegate() {
      @Override public void onProgressChange(GeckoSession s, int p) {
        if (tab == active) progress.setProgress(p);
      }
    });
    blocker.register(tab.session);
    return tab;
  }

  /**
   * Answers false at once when the activity is backgrounded or finishing, the source tab is not
   * the active one, another prompt is open, or a new-tab prompt, recognised by its title, arrives
   * while 20 or more tabs exist. Otherwise it stores the callback and shows a dialog that only its
   * buttons or the back key can close.
   */
  private void ask(Tab source, String title, String body, Consumer<Boolean> callback) {
    blocker.cancel();
    if (!foreground || source != active || pending != null || isFinishing() ||
        (tabs.size() >= 20 && title.contains("tab mới"))) {
      callback.accept(false);
      return;
    }
    pending = callback;
    TextView content = new TextView(this); content.setText(body);
    content.setTextSize(15); content.setPadding(24, 12, 24, 12);
    // Body shown left-to-right and selectable so the URL can be read and copied as it is.
    content.setTextDirection(View.TEXT_DIRECTION_LTR);
    content.setTextIsSelectable(true);
    ScrollView scroll = new ScrollView(this);
    scroll.addView(content);
    // Both buttons and cancelling via the back key all route through finishApproval, so the
    // callback runs once.
    approval = new AlertDialog.Builder(this).setTitle(title).setView(scroll)
        .setNegativeButton("Từ chối", (d,w) -> finishApproval(false))
        .setPositiveButton("Cho phép một lần", (d,w) -> finishApproval(true))
        .setOnCancelListener(d -> finishApproval(false)).create();
    approval.setCanceledOnTouchOutside(false);
    approval.show();
    // Focusing the deny button makes a stray key press refuse rather than allow.
    approval.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
  }

  /**
   * State is cleared before the callback runs so that a second call does nothing and the callback
   * may itself call ask.
   */
  private void finishApproval(boolean allow) {
    Consumer<Boolean> callback = pending;
    pending = null; approval = null;
    if (callback != null) callback.accept(allow);
  }

  private void cancelApproval() {
    if (blocker != null) blocker.cancel();
    // The dialog reference is taken before finishApproval clears the field; by the time it is
    // dismissed, pending is already null.
    AlertDialog dialog = approval; finishApproval(false);
    if (dialog != null) dialog.dismiss();
  }

  /**
   * The previous session is deactivated and detached before the new one is attached; the new
   * session is active only if the activity is in the foreground. The tab button shows how many
   * tabs exist, not which one is selected.
   */
  private void select(Tab tab) {
    cancelApproval();
    if (active != null) { active.session.setActive(false); web.releaseSession(); }
    active = tab; blocker.select(tab.session); web.setSession(tab.session);
    tab.session.setActive(foreground);
    address.setText(tab.url); tabButton.setText("Tab " + tabs.size()); progress.setProgress(0);
  }

  private void showTabs() {
    cancelApproval();
    String[] labels = new String[tabs.size()];
    for (int i = 0; i < labels.length; i++) {
      labels[i] = (tabs.get(i) == active ? "● " : "") + (tabs.get(i).url.isEmpty() ? "Tab trống" : tabs.get(i).url);
    }
    new AlertDialog.Builder(this).setTitle("Các tab đang mở")
        .setItems(labels, (d,i) -> select(tabs.get(i)))
        .setPositiveButton("Tab mới", (d,w) -> ask(active, "Cho phép mở tab mới?", "Tạo một tab trống?", allow -> {
          if (allow) { Tab t = makeTab(null); t.session.open(runtime); tabs.add(t); select(t); }
        }))
        .setNeutralButton("Đóng tab này", (d,w) -> closeActive())
        .setNegativeButton("Đóng", null).show();
  }

  private void closeActive() {
    cancelApproval();
    // active is cleared before the session is closed so its late callbacks fail the tab == active
    // checks; closing the last tab makes a blank one, and the last tab in the list becomes active.
    Tab old = active; web.releaseSession(); active = null; tabs.remove(old);
    blocker.unregister(old.session); old.session.close();
    if (tabs.isEmpty()) { Tab blank = makeTab(null); blank.session.open(runtime); tabs.add(blank); }
    select(tabs.get(tabs.size() - 1));
  }

  private void back() {
    cancelApproval();
    // Only goes back when Gecko has reported back history for this tab.
    if (active.back) active.session.goBack();
  }

  @Override public void onBackPressed() {
    // With no page history the default action runs, leaving the activity.
    if (active.back) back(); else super.onBackPressed();
  }

  @Override protected void onResume() {
    super.onResume(); foreground = true;
    if (active != null) active.session.setActive(true);
  }
  @Override protected void onPause() {
    // foreground is cleared first so any prompt raised during the pause is refused.
    foreground = false; cancelApproval();
    if (active != null) active.session.setActive(false); super.onPause();
  }
  @Override protected void onDestroy() {
    // Every tab's session is closed here; the static runtime is kept for a later instance.
    cancelApproval(); blocker.destroy(); web.releaseSession();
    for (Tab t : tabs) t.session.close(); tabs.clear(); super.onDestroy();
  }
}
