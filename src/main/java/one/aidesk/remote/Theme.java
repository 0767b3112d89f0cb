package one.aidesk.remote;

import android.content.Context;
import android.content.res.Configuration;

/**
 * The appearance preference: follow the system, or force light / dark, stored in
 * the 'ui' preferences and applied as a night-mode configuration override.
 */
final class Theme {

  static final String SYSTEM = "system";
  static final String LIGHT = "light";
  static final String DARK = "dark";

  static String mode(Context ctx) {
    String v = ctx.getSharedPreferences("ui", Context.MODE_PRIVATE).getString("theme", SYSTEM);
    // Stored values other than light or dark read as system.
    return DARK.equals(v) || LIGHT.equals(v) ? v : SYSTEM;
  }

  static void set(Context ctx, String mode) {
    // Stores any string; mode() normalizes it on read.
    ctx.getSharedPreferences("ui", Context.MODE_PRIVATE).edit().putString("theme", mode).apply();
  }

  /** A context whose configuration carries the chosen night mode; the original for "system". */
  static Context wrap(Context ctx) {
    String mode = mode(ctx);
    if (SYSTEM.equals(mode)) return ctx;
    Configuration cfg = new Configuration(ctx.getResources().getConfiguration());
    // Clears only the night bits, then sets yes or no, leaving the UI mode type intact.
    cfg.uiMode = (cfg.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
        | (DARK.equals(mode) ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
    return ctx.createConfigurationContext(cfg);
  }

  /** Whether the context's configuration is in night mode, after any override. */
  static boolean dark(Context ctx) {
    // Reflects the wrapped context's override, or the system setting when unwrapped.
    return (ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
        == Configuration.UI_MODE_NIGHT_YES;
  }
}
