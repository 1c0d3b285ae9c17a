package expo.modules.screenrecorder;

public final class R {
  private R() {}
}
