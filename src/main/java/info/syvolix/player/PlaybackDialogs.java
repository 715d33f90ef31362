/*
 * Gives alert dialogs an optional see-through look and provides a settings dialog to change it. An
 * on/off flag and a percentage are read from app.db under two keys. builder returns a Builder
 * whose dialogs get the look at creation whenever active is true. settings shows a checkbox and a
 * slider and previews the effect live while app.video is set. Panel records the window background,
 * dim flag, elevation and framework panel backgrounds once, and apply switches between the
 * transparent look and those recorded values.
 */
package info.syvolix.player;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.LinkedHashMap;

final class PlaybackDialogs {
 private static final String ENABLED = "video.menuTransparencyEnabled";
 private static final String PERCENT = "video.menuTransparencyPercent";

 static String title(Main app) {
  return app.l("Прозрачность меню", "Прозорість меню", "Menu transparency");
 }

 static boolean active(Main app) {
  return app.video && app.db.getBoolean(ENABLED, false);
 }

 static int panelAlpha(int percent) {
  // The value is transparency, not opacity: 0 gives alpha 255, 100 gives 0, and 50 gives
  // round(127.5) = 128. Values outside 0–100 are clamped.
  return Math.round(255 * (100 - Math.max(0, Math.min(percent, 100))) / 100f);
 }

 static android.app.AlertDialog.Builder builder(Main app) {
  // Builder.show also goes through create, so every dialog from this builder gets the look.
  return new android.app.AlertDialog.Builder(app) {
   @Override public android.app.AlertDialog create() {
    android.app.AlertDialog dialog = super.create();
    // The percentage defaults to 50 when none has been saved.
    if (active(app)) new Panel(dialog).apply(true, app.db.getInt(PERCENT, 50));
    return dialog;
   }
  };
 }

 static void settings(Main app) {
  LinearLayout body = new LinearLayout(app);
  body.setOrientation(LinearLayout.VERTICAL);
  body.setPadding(app.dp(24), app.dp(8), app.dp(24), app.dp(12));

  CheckBox enabled = new CheckBox(app);
  enabled.setText(app.l("Прозрачный фон меню", "Прозоре тло меню", "Transparent menu background"));
  enabled.setChecked(app.db.getBoolean(ENABLED, false));
  body.addView(enabled);

  TextView value = new TextView(app);
  value.setTextSize(16);
  body.addView(value);

  SeekBar seek = new SeekBar(app);
  seek.setMax(100);
  seek.setKeyProgressIncrement(1);
  seek.setProgress(app.db.getInt(PERCENT, 50));
  seek.setFocusable(true);
  body.addView(seek, new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, app.dp(44)));

  // Settings are saved only on OK, and Cancel leaves the stored values untouched.
  android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(app)
      .setTitle(title(app)).setView(body)
      .setPositiveButton(android.R.string.ok, (ignored, button) -> app.db.edit()
          .putBoolean(ENABLED, enabled.isChecked())
          .putInt(PERCENT, seek.getProgress()).apply())
      .setNegativeButton(android.R.string.cancel, null)
      .create();
  // Live preview of the transparency while the dialog is open during video playback.
  Panel panel = app.video ? new Panel(dialog) : null;
  // Reads the current, unsaved controls. It disables the slider while the checkbox is off and
  // reapplies the preview.
  Runnable update = () -> {
   String description = title(app) + ": " + seek.getProgress() + "%";
   value.setText(description);
   seek.setContentDescription(description);
   seek.setEnabled(enabled.isChecked());
   if (panel != null) panel.apply(enabled.isChecked(), seek.getProgress());
  };
  enabled.setOnCheckedChangeListener((ignored, checked) -> update.run());
  seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
   @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
    update.run();
   }
   @Override public void onStartTrackingTouch(SeekBar bar) {
   }
   @Override public void onStopTrackingTouch(SeekBar bar) {
   }
  });
  // Running update once before show fills the label and sets the initial enabled state and
  // preview.
  update.run();
  dialog.show();
  enabled.requestFocus();
 }

 private static final class Panel {
  final android.view.Window window;
  final Drawable background;
  final int originalAlpha;
  final boolean originalDim;
  final float elevation;
  final java.util.Map<android.view.View, Drawable> surfaces = new LinkedHashMap<>();

  Panel(android.app.AlertDialog dialog) {
   // Calling create first ensures the window and decor view exist before they are inspected.
   dialog.create();
   window = dialog.getWindow();
   android.view.View decorView = window.getDecorView();
   Drawable original = decorView.getBackground();
   // mutate gives this dialog its own drawable state, so changing the alpha leaves other users of
   // that background alone. Without a background, an opaque dark color is used.
   background = original == null
       ? new ColorDrawable(0xFF212121) : original.mutate();
   originalAlpha = background.getAlpha();
   // The original dim flag, alpha and elevation are kept so that apply with transparent false can
   // restore them.
   originalDim = (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0;
   elevation = decorView.getElevation();
   collectSurfaces(decorView);
  }

  private String frameworkId(android.view.View view) {
   // Views without an id, or with an id outside the android package, yield an empty name and are
   // never collected.
   if (view.getId() == android.view.View.NO_ID) return "";
   try {
    return "android".equals(view.getResources().getResourcePackageName(view.getId()))
        ? view.getResources().getResourceEntryName(view.getId()) : "";
   } catch (android.content.res.Resources.NotFoundException ignored) {
    return "";
   }
  }

  // Remembers the backgrounds of the framework's dialog panels so they can be hidden and restored.
  private void collectSurfaces(android.view.View view) {
   // Only ViewGroups are checked and descended into.
   if (!(view instanceof android.view.ViewGroup)) return;
   if (view.getBackground() != null) {
    switch (frameworkId(view)) {
     case "parentPanel": case "topPanel": case "contentPanel":
     case "customPanel": case "custom": case "buttonPanel":
     case "scrollView": case "select_dialog_listview":
      surfaces.put(view, view.getBackground());
      break;
     default: break;
    }
   }
   android.view.ViewGroup group = (android.view.ViewGroup)view;
   for (int index = 0; index < group.getChildCount(); index++) collectSurfaces(group.getChildAt(index));
  }

  void apply(boolean transparent, int percent) {
   background.setAlpha(transparent ? panelAlpha(percent) : originalAlpha);
   // Reattaching the drawable makes the window use it with the alpha just set.
   window.setBackgroundDrawable(background);
   for (java.util.Map.Entry<android.view.View, Drawable> surface : surfaces.entrySet())
    surface.getKey().setBackground(transparent ? null : surface.getValue());
   window.setElevation(transparent ? 0 : elevation);
   // Dimming is off while transparent, and comes back only if the window had it originally.
   if (!transparent && originalDim) window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
   else window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
  }
 }
}
