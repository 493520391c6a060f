/*
 * Lets the user hide chosen page elements per website through a built-in GeckoView web extension,
 * keeping each site's selector rules in private SharedPreferences. Registered sessions get a
 * message delegate once the extension finishes installing, and each session keeps at most one
 * port, from its top-level page. A "ready" message from the page pulls that origin's rules, and a
 * "select" message opens a confirmation dialog whose outcome is sent back with the request id.
 * Saving or removing a rule rewrites the origin's set and pushes the new list to every connected
 * port of that origin. Only one dialog is shown at a time, and cancel() answers any pending
 * request before dismissing it.
 */
package vn.ellario.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.WebExtension;

final class ElementBlocker {
    private final Activity activity;
    private final BooleanSupplier canAsk;
    private final Consumer<String> status;
    private final SharedPreferences storage;
    /**
     * One port per session; a newer connection from the same session replaces the older one, which
     * is disconnected.
     */
    private final Map<GeckoSession, WebExtension.Port> ports = new HashMap<>();
    /**
     * Sessions registered before the extension is installed wait here so the install callback can
     * attach them.
     */
    private final Set<GeckoSession> sessions = new HashSet<>();
    private WebExtension extension;
    /**
     * The foreground session; only its port may open a confirmation dialog or receive cancel
     * messages.
     */
    private GeckoSession active;
    private AlertDialog dialog;
    /**
     * The "cancel" reply owed to the select request behind the open dialog, run once by cancel()
     * so the page still gets an answer.
     */
    private Runnable reject;
    private boolean starting = true;
    private boolean destroyed;

    ElementBlocker(Activity activity, GeckoRuntime runtime, BooleanSupplier canAsk, Consumer<String> status) {
        this.activity = activity;
        this.canAsk = canAsk;
        this.status = status;
        storage = activity.getSharedPreferences("element_rules_v1", Activity.MODE_PRIVATE);
        runtime.getWebExtensionController().ensureBuiltIn(
                        "resource://android/assets/blocker/", "element-blocker@quiet.local")
                .accept(value -> {
                    // If destroy() ran while installing, the extension is dropped and no session
                    // is attached.
                    if (destroyed) return;
                    extension = value;
                    starting = false;
                    // Attaches sessions registered while installation was pending; register()
                    // attaches later ones directly.
                    for (GeckoSession session : sessions) attach(session);
                    status.accept("Nhấn giữ quảng cáo để chặn; mục Chặn cho phép bỏ chặn.");
                }, error -> {
                    // starting is cleared on failure too, so callers can tell a failed install
                    // (not starting, not ready) from one still running.
                    starting = false;
                    if (!destroyed) status.accept("Không bật được bộ chặn phần tử. Hãy khởi động lại ứng dụng.");
                });
    }

    boolean ready() {
        return extension != null;
    }

    boolean isStarting() {
        return starting;
    }

    void register(GeckoSession session) {
        sessions.add(session);
        if (ready()) attach(session);
    }

    void unregister(GeckoSession session) {
        // cancel() runs first, while the port is still mapped, so its cancel message can still
        // reach the active page.
        cancel();
        sessions.remove(session);
        WebExtension.Port port = ports.remove(session);
        if (port != null) port.disconnect();
        if (extension != null) {
            session.getWebExtensionController().setMessageDelegate(extension, null, "quiet_blocker");
        }
    }

    void select(GeckoSession session) {
        cancel();
        active = session;
    }

    void destroy() {
        destroyed = true;
        // Iterates over a copy because unregister() removes from sessions.
        for (GeckoSession session : new ArrayList<>(sessions)) unregister(session);
    }

    private String scope(WebExtension.Port port) {
        // Rules are keyed by the sender page's origin; a null origin gives the page no rules and
        // gets its port refused.
        return NavigationPolicy.origin(port.sender.url);
    }

    private Set<String> rules(String scope) {
        // Copies into a TreeSet because the set from getStringSet must not be changed in place,
        // and so rules come out sorted.
        return new TreeSet<>(storage.getStringSet(scope, Collections.emptySet()));
    }

    private JSONObject message(String type) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            return json;
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private void sendRules(WebExtension.Port port) {
        if (scope(port) == null) return;
        JSONObject json = message("rules");
        try {
            json.put("rules", new JSONArray(rules(scope(port))));
        } catch (Exception impossible) {
            return;
        }
        port.postMessage(json);
    }

    private void refresh(String scope) {
        for (WebExtension.Port port : ports.values()) {
            // Every port whose page shares the origin gets the new list, so other tabs on the same
            // site update at once.
            if (scope.equals(scope(port))) sendRules(port);
        }
    }

    private void reply(WebExtension.Port port, int id, String action) {
        JSONObject json = message("result");
        try {
            json.put("id", id);
            json.put("action", action);
        } catch (Exception impossible) {
            return;
        }
        port.postMessage(json);
    }

    private void attach(GeckoSession session) {
        session.getWebExtensionController().setMessageDelegate(extension, new WebExtension.MessageDelegate() {
            @Override
            public void onConnect(WebExtension.Port port) {
                // Only top-level pages belonging to this same session and having an origin may
                // connect; anything else is disconnected.
                if (!port.sender.isTopLevel() || port.sender.session != session || scope(port) == null) {
                    port.disconnect();
                    return;
                }
                WebExtension.Port previous = ports.put(session, port);
                if (previous != null && previous != port) previous.disconnect();
                port.setDelegate(new WebExtension.PortDelegate() {
                    @Override
                    public void onPortMessage(Object data, WebExtension.Port sender) {
                        // Messages from a port that is no longer the session's current one are
                        // ignored.
                        if (!(data instanceof JSONObject) || ports.get(session) != sender) return;
                        JSONObject json = (JSONObject) data;
                        if ("ready".equals(json.optString("type"))) sendRules(sender);
                        if ("select".equals(json.optString("type"))) confirm(session, sender, json);
                    }

                    @Override
                    public void onDisconnect(WebExtension.Port sender) {
                        // A late disconnect from an already replaced port must not remove the
                        // newer port.
                        if (ports.get(session) != sender) return;
                        if (session == active) cancel();
                        ports.remove(session);
                    }
                });
            }
        }, "quiet_blocker");
    }

    private void confirm(GeckoSession session, WebExtension.Port port, JSONObject data) {
        // A missing id becomes -1, which the check below answers with a cancel reply.
        int id = data.optInt("id", -1);
        String selector = data.optString("selector");
        // Refused unless this is the foreground tab, asking is allowed, no dialog is open, and the
        // selector is 1 to 2048 characters.
        if (session != active || !canAsk.getAsBoolean() || dialog != null
                || selector.isEmpty() || selector.length() > 2048 || id < 0) {
            reply(port, id, "cancel");
            return;
        }
        // Only a selector that matches exactly one element is offered for blocking.
        if (data.optInt("count") != 1) {
            reply(port, id, "cancel");
            return;
        }
        String site = scope(port);
        reject = () -> reply(port, id, "cancel");
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Chặn phần tử đã viền đỏ?")
                .setMessage("Website: " + site + "\n\nPhần tử: " + data.optString("tag")
                        + "\nQuy tắc: " + selector
                        + "\n\nSẽ ẩn ở các lần truy cập sau. Có thể bỏ chặn trong mục Chặn.")
                .setPositiveButton("Chặn và lưu", (ignored, which) -> {
                    dialog = null;
                    reject = null;
                    // Checked again on press, since the port, the foreground tab or permission may
                    // have changed while the dialog was open.
                    if (ports.get(session) != port || session != active || !canAsk.getAsBoolean()) {
                        reply(port, id, "cancel");
                        return;
                    }
                    Set<String> next = rules(site);
                    // Caps a site at 200 rules: with 199 stored the new one is added to make 200;
                    // with 200 stored it is refused, even if the selector is already present.
                    if (next.size() >= 200) {
                        status.accept("Đã đạt 200 quy tắc cho website này.");
                        reply(port, id, "cancel");
                        return;
                    }
                    next.add(selector);
                    // commit() writes synchronously and its result decides whether the page hears
                    // "saved"; on failure nothing is pushed to pages.
                    if (storage.edit().putStringSet(site, next).commit()) {
                        refresh(site);
                        reply(port, id, "saved");
                        status.accept("Đã chặn và lưu trên máy. Vào Chặn để hoàn tác.");
                    } else {
                        reply(port, id, "cancel");
                        status.accept("Không lưu được quy tắc. Chưa chặn phần tử.");
                    }
                })
                .setNeutralButton("Khối lớn hơn", (ignored, which) -> {
                    dialog = null;
                    reject = null;
                    // The "parent" reply asks the page for a larger enclosing block; no rule is
                    // stored.
                    reply(port, id, "parent");
                })
                .setNegativeButton("Hủy", (ignored, which) -> cancel())
                .setOnCancelListener(ignored -> cancel())
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    void cancel() {
        // Fields are cleared before the callback and dismiss run, so a re-entrant cancel() finds
        // nothing left to answer or close.
        Runnable callback = reject;
        reject = null;
        AlertDialog old = dialog;
        dialog = null;
        if (callback != null) callback.run();
        if (old != null) old.dismiss();
        // A cancel message goes to the active page whether or not a dialog was open.
        WebExtension.Port port = ports.get(active);
        if (port != null) port.postMessage(message("cancel"));
    }

    void menu() {
        cancel();
        WebExtension.Port port = ports.get(active);
        if (port == null) {
            status.accept("Bộ chặn chưa sẵn sàng trên trang này. Hãy tải lại trang HTTP/HTTPS.");
            return;
        }
        String site = scope(port);
        ArrayList<String> list = new ArrayList<>(rules(site));
        // Item 0 starts picking; item i+1 removes list.get(i), e.g. choosing index 2 removes the
        // second stored rule.
        String[] items = new String[list.size() + 1];
        items[0] = "Chọn quảng cáo để chặn";
        for (int index = 0; index < list.size(); index++) items[index + 1] = "Bỏ chặn: " + list.get(index);
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Chặn phần tử · " + site)
                .setItems(items, (ignored, index) -> {
                    dialog = null;
                    // If the active tab's port changed since the menu opened, the choice is
                    // dropped.
                    if (ports.get(active) != port) return;
                    if (index == 0) {
                        port.postMessage(message("pick"));
                        status.accept("Nhấn giữ lên quảng cáo/iframe. Nút Quay lại hủy chế độ chọn.");
                    } else {
                        // Re-reads the stored set instead of reusing list, so rules saved from
                        // other tabs in the meantime are kept.
                        Set<String> next = rules(site);
                        next.remove(list.get(index - 1));
                        if (storage.edit().putStringSet(site, next).commit()) {
                            refresh(site);
                            status.accept("Đã bỏ chặn phần tử.");
                        } else status.accept("Không lưu được thay đổi.");
                    }
                })
                .setNegativeButton("Đóng", (ignored, which) -> cancel())
                .setOnCancelListener(ignored -> cancel())
                .create();
        dialog.show();
    }
}
