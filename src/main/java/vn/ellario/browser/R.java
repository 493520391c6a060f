package vn.ellario.browser;

public final class R {
  private R() {}
}
