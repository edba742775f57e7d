package com.mk;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static final int app_name = 0x7f1100f0;
  }

  public static final class style {
    private style() {}

    public static final int UnityThemeSelector = 0x7f12014b;
  }
}
