/*
 * Shows the per-entry menu and the remove or clear confirmation for a saved list, with labels
 * picked through app.l. Confirming rewrites the list's string set in app.db and drops stored
 * position keys for history entries. It then republishes each removed URL through app.watch or
 * marks it finished, and redraws the list.
 */
package info.syvolix.player;

import android.content.SharedPreferences;
import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

// Dialogs for the saved lists ("history" and "later"): per-entry actions and clearing.
final class SavedLists {
  private final Main app;
  SavedLists(Main app) { this.app = app; }

  private String title(String list) {
    // Any list name other than "history" gets the watch-later title.
    return list.equals("history") ? app.l("История просмотра","Історія перегляду","Playback history") : app.l("Смотреть позже","Переглянути пізніше","Watch later"); }

  void clearButton(String list) {
    if(app.entries(list).isEmpty()) return;
    app.btn(app.l("Очистить список","Очистити список","Clear list"), () -> confirm(list, null)); }

  void item(String list, String url, String title) {
    // The click handler relies on this item order: 0 plays, 1 asks to remove, 2 adds to watch
    // later, 3 toggles watched.
    PlaybackDialogs.builder(app).setTitle(title).setItems(new String[]{app.l("Воспроизвести","Відтворити","Play"),
        app.l("Удалить из списка","Видалити зі списку","Remove from list"),
        app.l("Смотреть позже","Переглянути пізніше","Watch later"), app.watched.action(url)},
        (di,i)->{ if(i==0) app.openSaved(url,title); if(i==1) confirm(list,url);
              if(i==2) app.later(url,title); if(i==3) app.watched.toggle(url); }).show(); }

  private void confirm(String list, String url) {
    String message = url == null ? app.l("Очистить весь список?","Очистити весь список?","Clear this list?")
        : app.l("Удалить запись из списка?","Видалити запис зі списку?","Remove this list entry?");
    PlaybackDialogs.builder(app).setTitle(title(list)).setMessage(message)
        .setPositiveButton(app.l("Удалить","Видалити","Remove"),(dialog,which)->{
          Set<String> original=app.entries(list);
          Set<String> removed=new HashSet<>();
          // A null url clears the whole list; a url not in the set removes nothing, yet the set is
          // still written back.
          if(url==null)removed.addAll(original); else if(original.contains(url))removed.add(url);
          original.removeAll(removed);
          SharedPreferences.Editor edit=app.db.edit().putStringSet(list,original);
          if(list.equals("history")) for(String dead:removed) edit.remove("pos:"+dead).remove("ts:"+dead);
          edit.apply();
          // Re-publish entries that are still resumable or saved for later; finish the rest.
          for(String dead:removed){ long p=app.db.getLong("pos:"+dead,0), d=app.db.getLong("dur:"+dead,0);
            boolean resume=app.entries("history").contains(dead)&&p>0&&(d<=0||p<d);
            if(resume||app.entries("later").contains(dead)) app.watch.publish(dead,app.db.getString("n:"+dead,app.filename(Uri.parse(dead))),
                  resume,resume?p:0,d,System.currentTimeMillis());
            else app.watch.finished(dead); }
          app.list(list);
        }).setNegativeButton(android.R.string.cancel, null).show(); }
}
