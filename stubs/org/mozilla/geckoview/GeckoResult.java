// Stand-in for the GeckoView engine: it runs no page, no script and no network.
package org.mozilla.geckoview;

import java.util.function.Consumer;

/** A value or an error that arrives later; accept's consumers run once both are there. */
public class GeckoResult<T> {
  private boolean done;
  private T value;
  private Throwable error;
  private Consumer<? super T> onValue;
  private Consumer<Throwable> onError;

  public static <U> GeckoResult<U> fromValue(U value) {
    GeckoResult<U> result = new GeckoResult<>();
    result.complete(value);
    return result;
  }

  public void complete(T value) { finish(value, null); }

  public void completeExceptionally(Throwable error) { finish(null, error); }

  public void accept(Consumer<? super T> onValue, Consumer<Throwable> onError) {
    this.onValue = onValue;
    this.onError = onError;
    deliver();
  }

  private void finish(T value, Throwable error) {
    if (done) throw new IllegalStateException("GeckoResult completed twice");
    done = true;
    this.value = value;
    this.error = error;
    deliver();
  }

  private void deliver() {
    if (!done || (onValue == null && onError == null)) return;
    Consumer<? super T> valueConsumer = onValue;
    Consumer<Throwable> errorConsumer = onError;
    onValue = null;
    onError = null;
    if (error == null && valueConsumer != null) valueConsumer.accept(value);
    if (error != null && errorConsumer != null) errorConsumer.accept(error);
  }
}
