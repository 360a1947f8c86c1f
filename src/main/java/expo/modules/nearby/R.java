package expo.modules.nearby;

public final class R {
  private R() {}
}
