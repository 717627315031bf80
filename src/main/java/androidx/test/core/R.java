package androidx.test.core;

public final class R {
  private R() {}

  public static final class style {
    public static int WhiteBackgroundDialogTheme = 2131755754;
    public static int WhiteBackgroundTheme = 2131755755;

    private style() {}
  }

  public static final class id {
    public static int view_tree_lifecycle_owner = 2131231380;

    private id() {}
  }
}
