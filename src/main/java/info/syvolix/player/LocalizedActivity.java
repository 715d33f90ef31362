/*
 * Applies the interface language chosen by the user to each activity. On API 33 and later the
 * choice lives in the system LocaleManager, and a tag found in preferences is handed to it only
 * when no app locale is set, then deleted. Below API 33 the tag is kept in the "library"
 * preferences and applied as an override configuration whenever an activity attaches.
 * chooseInterfaceLanguage shows the picker and stores the choice the same way for each API level.
 */
package info.syvolix.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocaleManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import java.util.Arrays;
import java.util.Locale;

abstract class LocalizedActivity extends Activity {
    private static final String KEY = "interfaceLanguage";
    /**
     * Positions match the dialog labels; the empty tag means the system language.
     */
    private static final String[] TAGS = {"", "uk", "ru", "en"};

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // An override configuration has to be applied before the activity's resources are first
        // used, which is why this runs while the context is attached.
        applySavedLanguage(base);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("library", MODE_PRIVATE);
    }

    private void applySavedLanguage(Context base) {
        SharedPreferences preferences = preferences(base);
        String tag = preferences.getString(KEY, "");
        // Nothing stored means the system language is used.
        if (tag.isEmpty()) return;
        if (Build.VERSION.SDK_INT >= 33) {
            LocaleManager manager = base.getSystemService(LocaleManager.class);
            if (manager.getApplicationLocales().isEmpty()) {
                manager.setApplicationLocales(LocaleList.forLanguageTags(tag));
            }
            preferences.edit().remove(KEY).apply();
        } else {
            Configuration configuration = new Configuration();
            configuration.setLocale(Locale.forLanguageTag(tag));
            applyOverrideConfiguration(configuration);
        }
    }

    final void chooseInterfaceLanguage() {
        // If the current language is not one of TAGS, for example "de", indexOf returns -1 and no
        // item is checked.
        String current = Build.VERSION.SDK_INT >= 33
                ? getSystemService(LocaleManager.class).getApplicationLocales().isEmpty() ? ""
                : getSystemService(LocaleManager.class).getApplicationLocales().get(0).getLanguage()
                : preferences(this).getString(KEY, "");
        String[] labels = {getString(R.string.system_language), "Українська", "Русский", "English"};
        new AlertDialog.Builder(this).setTitle(R.string.interface_language)
                .setSingleChoiceItems(labels, Arrays.asList(TAGS).indexOf(current), (dialog, position) -> {
                    String tag = TAGS[position];
                    dialog.dismiss();
                    // Choosing the current entry only closes the dialog.
                    if (current.equals(tag)) return;
                    if (Build.VERSION.SDK_INT >= 33) {
                        // An empty tag gives an empty LocaleList, which returns the app to the
                        // system language.
                        getSystemService(LocaleManager.class).setApplicationLocales(LocaleList.forLanguageTags(tag));
                    } else {
                        preferences(this).edit().putString(KEY, tag).apply();
                        // Below API 33 the new tag takes effect only when attachBaseContext runs
                        // again, hence the recreate.
                        recreate();
                    }
                }).show();
    }
}
