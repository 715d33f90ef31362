/*
 * Builds the player's home dashboard and settings pages as views created in code on the Main
 * activity, replacing the whole content view on each build. Both pages start with base, which
 * resets navigation flags on app, draws the stored wallpaper choice and the header. Each section
 * call starts a new TvGrid, and tile adds focusable cards to that grid. The home page shows
 * library actions, source openers, saved SMB, WebDAV and UPnP roots, and up to fifteen recent
 * history items. col and grid are replaced on every base and section call, so tile only works
 * after a section call on the current page.
 */
package info.syvolix.player;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Home dashboard and settings pages. */
final class Dashboard {
    /**
     * Owning activity; all strings, preferences, dialogs and actions go through it.
     */
    private final Main app;
    /**
     * Vertical column of the page being built; base replaces it and also stores it in app.col.
     */
    private LinearLayout col;
    /**
     * Grid of the most recent section; tile appends to it, so it is null until the first section
     * call.
     */
    private TvGrid grid;
    Dashboard(Main owner) { app = owner; }
    private int dp(int value) { return app.dp(value); }
    /**
     * Picks one of three translations through app.l, with arguments ordered Russian, Ukrainian,
     * English.
     */
    private String ui(String ru, String uk, String en) { return app.l(ru, uk, en); }
    /**
     * Diagonal gradient from top-left to bottom-right with 14dp corners and a 1dp outline; a
     * stroke colour of 0 is fully transparent ARGB, so the outline is invisible.
     */
    private GradientDrawable panel(int top, int bottom, int stroke) {
        GradientDrawable c = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{top, bottom});
        c.setCornerRadius(dp(14));
        c.setStroke(dp(1), stroke);
        return c;
    }
    private TextView label(String s, int size, int color) {
        TextView t = new TextView(app); t.setText(s); t.setTextColor(color); t.setTextSize(size);
        // Dropping the font padding makes the label's bounds fit the glyphs, which keeps the fixed
        // tile heights tight.
        t.setIncludeFontPadding(false); return t;
    }
    private void base(boolean settings) {
        // Every page build bumps app.page and resets the navigation flags, so the home and settings
        // flags are never both true.
        app.page++; app.folderBack = null; app.video = false; app.onDashboard = !settings; app.inSettings = settings;
        FrameLayout root = new FrameLayout(app);
        root.setBackgroundColor(0xFF080F1E);
        app.setContentView(root);
        // The stored index matches the wallpaper dialog on the settings page: 0 and any value
        // other than 1 or 2 give the stesha image, 1 gives the banner, and 2 leaves only the plain
        // dark background.
        int wallpaper = app.db.getInt("wallpaper", 0);
        if (wallpaper != 2) {
            ImageView bg = new ImageView(app);
            bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            bg.setImageResource(wallpaper == 1 ? R.drawable.player_banner : R.drawable.stesha);
            root.addView(bg, new FrameLayout.LayoutParams(-1,-1));
            View dim = new View(app);
            // The overlay's alpha falls from 0xF2 on the left to 0x48 on the right, so the left
            // side of the image is darkened most.
            dim.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xF20B1422,0xBA0A1424,0x48081120}));
            root.addView(dim, new FrameLayout.LayoutParams(-1,-1));
        }
        ScrollView sv = new ScrollView(app); sv.setVerticalScrollBarEnabled(false); root.addView(sv);
        col = new LinearLayout(app); col.setOrientation(LinearLayout.VERTICAL); col.setPadding(dp(32),dp(24),dp(32),dp(24));
        sv.addView(col); app.col = col;
        LinearLayout hero = new LinearLayout(app); hero.setGravity(Gravity.CENTER_VERTICAL); col.addView(hero);
        ImageView icon = new ImageView(app); icon.setImageResource(R.drawable.player_icon); icon.setBackground(panel(0xFF0D1928,0xFF152239,0));
        // Clipping to the outline lets the rounded panel background trim the icon's corners.
        icon.setClipToOutline(true); hero.addView(icon, new LinearLayout.LayoutParams(dp(56),dp(56)));
        LinearLayout titleCol = new LinearLayout(app); titleCol.setPadding(dp(14),0,0,0); titleCol.setOrientation(LinearLayout.VERTICAL); hero.addView(titleCol);
        TextView eyebrow = label("LUMENTA", 12, 0xFF8DE4F5); eyebrow.setLetterSpacing(0.22f); titleCol.addView(eyebrow);
        TextView title = label(settings ? ui("Настройки", "Налаштування", "Settings") : "Player", 34, 0xFFFFFFFF); title.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL)); titleCol.addView(title);
    }
    private void section(String s) {
        // The width and count arguments differ by page: settings passes 210 and 3, home passes 168
        // and 4, with the column width measured from col.
        int columns = TvGrid.columns(TvGrid.availableWidthDp(app, col), app.inSettings ? 210 : 168, app.inSettings ? 3 : 4);
        grid = new TvGrid(col, columns, dp(4));
        TextView t = label(s,16,0xFFE4F3FF); t.setTypeface(Typeface.DEFAULT_BOLD); t.setPadding(dp(3),dp(16),0,dp(4)); col.addView(t);
    }
    /**
     * Returns the card so callers can give it initial focus or attach a long-click handler.
     */
    private View tile(String icon, String text, int accent, Runnable click) {
        View v = makeTile(icon, text, accent, click);
        grid.add(v);
        return v;
    }
    /**
     * Builds a card without placing it anywhere; the history row uses this directly because its
     * cards go into a horizontal LinearLayout instead of the grid.
     */
    private View makeTile(String icon, String text, int accent, Runnable click) {
        LinearLayout r = new LinearLayout(app); r.setOrientation(LinearLayout.VERTICAL); r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(dp(12),dp(7),dp(8),dp(7)); r.setMinimumHeight(dp(68)); r.setFocusable(true); r.setClickable(true);
        r.setContentDescription(text); r.setBackground(panel(accent,0xEE142135,0xFF38475C));
        TextView top=label(icon,22,0xFF96E9FD); top.setTypeface(Typeface.DEFAULT_BOLD); r.addView(top);
        // Exactly two lines keep every card the same height, and longer names are cut with an
        // ellipsis at the end.
        TextView bottom=label(text,13,0xFFFFFFFF); bottom.setMinLines(2); bottom.setMaxLines(2);
        bottom.setEllipsize(android.text.TextUtils.TruncateAt.END); bottom.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL)); r.addView(bottom);
        // The focus highlight comes only from this listener. Gaining focus rebuilds the panel with
        // a teal gradient and a 3dp light stroke, and losing focus restores the card's own accent
        // colour.
        r.setOnFocusChangeListener((view,focus)->{ GradientDrawable d=panel(focus?0xFF1D6077:accent,focus?0xFF384463:0xEE142135,0xFF38475C); if(focus) d.setStroke(dp(3),0xFF9EF3FF); r.setBackground(d); });
        r.setOnClickListener(view -> click.run());
        return r;
    }
    void home() {
        base(false); section(ui("Медиатека","Медіатека","Library"));
        // Kept so the My movies tile can take focus once the page is built.
        View movies = tile("▦", ui("Мои фильмы","Мої фільми","My movies"), 0xED24425F, ()->app.list("lib"));
        tile("☆", ui("Смотреть позже","Переглянути пізніше","Watch later"), 0xEB433658, ()->app.list("later"));
        // Clears app.headers and app.subtitle before playing the bundled raw clip through an
        // android.resource URI built from the package name.
        tile("▶", ui("Тест дорожек","Тест доріжок","Track test"), 0xEC254653, ()-> { app.headers.clear(); app.subtitle=""; app.play("android.resource://"+app.getPackageName()+"/"+R.raw.testclip, app.getString(R.string.track_test_title)); });
        tile("⚙", ui("Настройки","Налаштування","Settings"), 0xEF303952, this::settings);
        section(ui("Источники","Джерела","Sources"));
        tile("◉","Blu-ray · ISO / BDMV",0xEE20354C,app.discs::open);
        tile("▣", ui("Открыть файл","Відкрити файл","Open file"),0xEE20354C,()->app.pick(1)); tile("⊞", ui("Добавить папку","Додати теку","Index folder"),0xEE233A50,()->app.pick(2));
        tile("⌘","SMB / Samba",0xEE203B4B,app::share);
        // The URL is opened only when app.web accepts it; otherwise a message is shown.
        tile("↗","HTTP / HTTPS",0xEE29364E,()->app.input("URL","https://",u->{ if(app.web(u)) app.openSaved(u,app.filename(Uri.parse(u))); else app.say(app.getString(R.string.http_url_required)); }));
        tile("☁","WebDAV",0xEE253C51,app.webDav::open);
        tile("⌁", ui("Удалённый плеер","Віддалений плеєр","Remote player"),0xEE303951,app::remoteSetup); tile("◌", ui("Медиасервер UPnP","Медіасервер UPnP","UPnP server"),0xEE284357,app.upnp::open);
        tile("☷", ui("Плейлисты","Списки відтворення","Playlists"),0xEE293854,app.sessionTools::show);
        // Roots from all three sources are merged and sorted as plain strings, so entries from
        // different sources are interleaved; duplicates are kept.
        java.util.List<String> roots = new java.util.ArrayList<>(); roots.addAll(app.smbLibrary.roots()); roots.addAll(app.webDav.roots()); roots.addAll(app.upnp.roots());
        java.util.Collections.sort(roots);
        // The Saved servers section appears only when at least one root exists, and the long-press
        // hint only when SMB roots exist.
        if(!roots.isEmpty()){section(ui("Сохранённые серверы","Збережені сервери","Saved servers")); if(!app.smbLibrary.roots().isEmpty()){TextView hint=label("SMB · "+app.longPressText(),14,0xFFA9D7E7);hint.setPadding(dp(4),0,0,dp(8));col.addView(hint);}
            for(int i=0;i<roots.size();i++){final String root=roots.get(i);
                if(app.upnp.roots().contains(root)) tile("▸",app.upnp.name(root),0xEE284357,()->app.upnp.openRoot(root));
                else if(root.startsWith("smb://")) tile("▸",root,0xEE203B4B,()->app.smbLibrary.openRoot(root)).setOnLongClickListener(v->{app.smbLibrary.confirmForget(root); return true;});
                else tile("▸",root,0xEE253C51,()->app.webDav.openRoot(root));}}
        section(ui("История просмотра","Історія перегляду","Playback history"));
        tile("☷", ui("Управление историей","Керування історією","Manage history"),0xEE27394D,()->app.list("history"));
        java.util.List<String> hist=new java.util.ArrayList<>(app.entries("history"));
        // Sorts newest first by the stored ts: timestamp, since y is compared before x; entries
        // with no timestamp count as 0 and sink to the end. For example, timestamps 200 and 100
        // are ordered 200, 100.
        hist.sort((x,y)->Long.compare(app.db.getLong("ts:"+y,0),app.db.getLong("ts:"+x,0)));
        HorizontalScrollView hs=new HorizontalScrollView(app); hs.setHorizontalScrollBarEnabled(false); col.addView(hs);
        LinearLayout row=new LinearLayout(app); hs.addView(row);
        if(hist.isEmpty()) row.addView(label(ui("Здесь появятся просмотренные фильмы","Тут з’являться переглянуті фільми","Movies you play will appear here"),13,0xFFC5D6E4));
        // Only the first fifteen are shown; the display name comes from the stored n: key, falling
        // back to the file name parsed from the URI.
        for(String uri:hist.subList(0,Math.min(15,hist.size()))){String name=app.db.getString("n:"+uri,app.filename(Uri.parse(uri)));
            View t=makeTile("▷",name,0xE92C3B54,()->app.openSaved(uri,name));
            LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(dp(186),-2);p.setMargins(dp(4),dp(4),dp(4),dp(4));row.addView(t,p);
            // The cast depends on makeTile's layout, a LinearLayout whose first child is the icon
            // TextView. A watched state swaps that icon to a check mark and adds the watched label
            // to the description.
            app.watched.bind(t,uri,w->{((TextView)((LinearLayout)t).getChildAt(0)).setText(w?"✓":"▷");t.setContentDescription(name+(w?" · "+app.watched.label():""));});
            // A long press opens the item actions for this entry in the history list.
            t.setOnLongClickListener(v->{app.savedLists.item("history", uri, name); return true;});
        }
        movies.requestFocus();
    }
    void settings() { settings(false); }
    /**
     * Passing true gives initial focus to the interface language tile instead of the Display tile.
     */
    void settings(boolean languageFocus) {
        base(true);
        section(ui("Воспроизведение","Відтворення","Playback"));
        View display=tile("▣",ui("Экран и AFR","Екран та AFR","Display and AFR"),0xEE263F58,app.display::settings);
        tile("♫",ui("Звук и дорожки","Звук і доріжки","Audio and tracks"),0xEE3E3550,app.audio::settings); tile("CC",ui("Субтитры","Субтитри","Subtitles"),0xEE253E49,app::captionSettings); tile("↔",ui("Формат кадра","Формат кадру","Picture size"),0xEE27384F,app::aspectSettings);
        tile("↻",ui("Перемотка и повтор","Перемотування й повтор","Seek and repeat"),0xEE27394D,app::transportSettings); tile("⌁","DLNA / UPnP",0xEE283950,app::remoteSetup); tile("◷",app.playPrefs.title(),0xEE304458,app.playPrefs::open);
        section(ui("Оформление и устройство","Оформлення та пристрій","Appearance and device"));
        tile("▤",app.libraryFolders.title(),0xEE31405B,app.libraryFolders::options); View languageTile=tile("◎",app.getString(R.string.interface_language),0xEE31405B,app::chooseInterfaceLanguage);
        // Picking a wallpaper saves its index, closes the dialog and rebuilds the settings page so
        // base draws the new background. The dialog pre-selects the stored index.
        tile("◈",ui("Обои","Шпалери","Wallpaper"),0xEE31405B,()->new AlertDialog.Builder(app).setTitle(ui("Обои","Шпалери","Wallpaper")).setSingleChoiceItems(new String[]{ui("Лада · Киев","Лада · Київ","Lada · Kyiv"),ui("Призма","Призма","Prism"),ui("Полночь","Опівніч","Midnight")},app.db.getInt("wallpaper",0),(d,i)->{app.db.edit().putInt("wallpaper",i).apply();d.dismiss();settings();}).show());
        // The callback does nothing, so the settings page is not rebuilt after a card size is
        // chosen.
        tile("▦",LibraryCardSize.title(app),0xEE31405B,()->LibraryCardSize.choose(app,()->{}));
        tile("◧",TitleLogoSettings.title(app),0xEE31405B,()->TitleLogoSettings.open(app));
        tile("◐",PlaybackDialogs.title(app),0xEE31405B,()->PlaybackDialogs.settings(app));
        tile("ⓘ",ui("Диагностика","Діагностика","Diagnostics"),0xEE25394E,app::diag); tile("◇","Player Premium · Home",0xEE27394D,()->app.homePremium.showStatus());
        // The Home tile rebuilds the dashboard through home, which resets the page flags in base.
        tile("↓",app.getString(R.string.updates),0xEE27394D,()->PlayerUpdates.open(app)); tile("⌂",ui("Главная","Головна","Home"),0xEE273752,this::home); (languageFocus ? languageTile : display).requestFocus();
    }
}
