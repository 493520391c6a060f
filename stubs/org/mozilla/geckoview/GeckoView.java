// Stand-in for the GeckoView engine: it runs no page, no script and no network, so the view
// draws nothing of the page and only holds the session it shows.
package org.mozilla.geckoview;

import android.content.Context;
import android.widget.FrameLayout;

public class GeckoView extends FrameLayout {
  private GeckoSession session;

  public GeckoView(Context context) { super(context); }

  public void setSession(GeckoSession session) { this.session = session; }

  public GeckoSession releaseSession() {
    GeckoSession old = session;
    session = null;
    return old;
  }

  public GeckoSession getSession() { return session; }
}
