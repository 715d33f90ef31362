package info.syvolix.player;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.PlayerMessage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SessionTools {
    /**
     * Preference key for auto-next. Every read defaults to true, so auto-next is on until the user
     * turns it off.
     */
    static final String AUTO_NEXT="playback.autoNext";
    /**
     * LISTS holds a JSON array of playlist ids. LOOPS and MARKS are prefixes that are followed by
     * the media URL, so loops and bookmarks are stored per file.
     */
    private static final String LISTS="session.playlists", LOOPS="session.loop:", MARKS="session.marks:";
    private final Main activity;
    private final Handler ui=new Handler(Looper.getMainLooper());
    /**
     * attached is the player the listener is registered on. advancing records the player for which
     * an auto-next has already started, so repeated STATE_ENDED posts cannot open the next item
     * twice; it is cleared once that player reaches READY.
     */
    private ExoPlayer attached, advancing;
    private Player.Listener listener;
    private AlertDialog dialog;
    private PlaylistOrder browseOrder;
    private Map<String,String>browseTitles=Collections.emptyMap();
    /**
     * loopA and loopB are positions in ms, with -1 meaning unset. deadline is an elapsedRealtime
     * value for the sleep timer, and 0 means no timer is running.
     */
    private String browseUrl=""; private long deadline, loopA=-1, loopB=-1;
    /**
     * torrentQueue marks a browse queue built from a torrent file list; discoverQueue may replace
     * such a queue but no other kind.
     */
    private boolean loopEnabled, foreground=true, torrentQueue;
    /**
     * activeList and activeUrl bind a saved playlist to the URL now playing. The pending pair
     * carries that binding across openSaved until the next attach promotes it.
     */
    private PlayerMessage boundary; private String activeList="", activeUrl="";
    private String pendingList="", pendingUrl="";

    SessionTools(Main a){activity=a;}

    /**
     * browseUrl is set before openSaved so that the following attach sees a matching URL and does
     * not call forgetBrowse. Items keep the insertion order of the map.
     */
    void openBrowse(Map<String,String>items,String current){
        torrentQueue=false;
        browseTitles=new LinkedHashMap<>(items);
        browseOrder=new PlaylistOrder(new ArrayList<>(items.keySet()));
        browseUrl=current; activity.openSaved(current,items.get(current));
    }
    void forgetBrowse(){torrentQueue=false;browseOrder=null;browseTitles=Collections.emptyMap();browseUrl="";}

    /**
     * detach clears activeList, so the binding is copied into pending when the same URL is about
     * to be reopened. An existing pending binding is never overwritten.
     */
    void retainListForRestart(String url){
        if(url.equals(activeUrl)&&!activeList.isEmpty()&&pendingList.isEmpty()){
            pendingList=activeList; pendingUrl=url;
        }
    }
    /**
     * A saved playlist wins over the browse queue, and each is consulted only while the current
     * URL is the one it was bound to. Otherwise the result is null, as it is when no attached
     * player is current.
     */
    String neighbour(int direction){
        if(!playing())return null;
        if(!activeList.isEmpty()&&activity.url.equals(activeUrl))
            return order(activeList).neighbour(activity.url,direction);
        if(browseOrder!=null&&activity.url.equals(browseUrl))
            return browseOrder.neighbour(activity.url,direction);
        return null;
    }
    /**
     * Does nothing when there is no neighbour in the given direction.
     */
    void skipFile(int direction){
        String next=neighbour(direction);
        if(next==null)return;
        openQueueItem(next);
    }
    /**
     * Caller sessions route through a new activity with no bookmark (-1). A bound playlist reopens
     * through startListItem so the binding survives. Otherwise browseUrl moves to the new item
     * first so attach keeps the browse queue.
     */
    private void openQueueItem(String url){
        if(isCallerSession())launchLocal(url,activeList,-1);
        else if(!activeList.isEmpty())startListItem(activeList,url);
        else{browseUrl=url;activity.openSaved(url,browseTitles.get(url));}
    }
    String queueTitle(){return localize("Серии и файлы","Серії та файли","Episodes and files");}
    /**
     * Closes any transport preview before showing a dialog. With no queue, it explains that only
     * one file was supplied instead of showing an empty list.
     */
    void showQueue(){
        if(!playing())return;
        activity.transport.cancelPreview();
        List<String>items=!activeList.isEmpty()&&activity.url.equals(activeUrl)?order(activeList).items():
            browseOrder!=null&&activity.url.equals(browseUrl)?browseOrder.items():Collections.emptyList();
        if(items.isEmpty()){PlaybackDialogs.builder(activity)
            .setTitle(queueTitle())
            .setMessage(localize("Источник передал один файл. Откройте папку, плейлист или торрент со списком видео.",
                "Джерело передало один файл. Відкрийте папку, плейлист або торрент зі списком відео.",
                "The source supplied one file. Open a folder, playlist or torrent with a video list."))
            .setPositiveButton(android.R.string.ok,null).show();return;}
        // The list, URL and player are captured now, so a tap arriving after the item or player
        // changed is ignored. If the current URL is not in the list, indexOf gives -1 and no row
        // is checked.
        List<String>snapshot=new ArrayList<>(items); String expected=activity.url; ExoPlayer target=attached;
        String[]names=new String[items.size()]; int currentIndex=snapshot.indexOf(expected);
        for(int i=0;i<names.length;i++){String url=snapshot.get(i),name=browseTitles.get(url);
            // Labels are 1-based and use the browse title when one is known, else the stored or
            // derived name. An example is "3. Pilot  ✓" for a watched third item.
            names[i]=(i+1)+". "+(name==null?mediaName(url):name)+(activity.watched.isWatched(url)?"  ✓":"");}
        PlaybackDialogs.builder(activity).setTitle(queueTitle()+" · "+names.length)
            .setSingleChoiceItems(names,currentIndex,(dialog,which)->{dialog.dismiss();
                if(target==attached&&expected.equals(activity.url)&&!snapshot.get(which).equals(expected))
                    openQueueItem(snapshot.get(which));})
            .setNegativeButton(android.R.string.cancel,null).show();
    }

    /**
     * Read by advance, so auto-next happens only while the activity is in the foreground.
     */
    void foreground(boolean active){foreground=active;}
    /**
     * Applies only while listUrl is playing, no saved playlist is bound, and no browse queue
     * already exists for this URL.
     */
    void torrentFiles(String listUrl,Map<String,String>files){
        if(!playing()||!activity.url.equals(listUrl)||!activeList.isEmpty())return;
        if(browseOrder!=null&&listUrl.equals(browseUrl))return;
        // The stream being played must appear among the torrent's files, otherwise no queue is
        // built.
        TorrStream request=TorrStream.parse(listUrl); if(request==null||!files.containsKey(request.playbackUrl))return;
        // The playing file's own key is replaced by listUrl so the queue contains activity.url.
        // For example, files {a, p, c} with p as playbackUrl become {a, listUrl, c}.
        Map<String,String>items=new LinkedHashMap<>();for(Map.Entry<String,String>e:files.entrySet())items.put(
            e.getKey().equals(request.playbackUrl)?listUrl:e.getKey(),e.getValue());
        browseTitles=new LinkedHashMap<>(items);browseOrder=new PlaylistOrder(new ArrayList<>(items.keySet()));
        browseUrl=listUrl;torrentQueue=true;
        // Other entries get request headers derived from the current list URL and headers, so they
        // can be opened later.
        for(String url:items.keySet())if(!url.equals(listUrl))activity.watch.rememberHeaders(url,
            IncomingQueue.headersFor(listUrl,url,activity.headers));
        activity.transport.refreshQueue();
        // If playback already ended before the file list arrived, advance is posted now so
        // auto-next can still move on.
        ExoPlayer target=attached;if(target.getPlaybackState()==Player.STATE_ENDED)ui.post(()->advance(target));
    }

    /**
     * Runs from attach. It skips work when a saved playlist or any browse queue is already in
     * place, for example one restored by restoreRoute.
     */
    private void discoverQueue(){
        if(!playing()||!activeList.isEmpty()||browseOrder!=null)return;
        String url=activity.url; ExoPlayer target=attached; String[]video=null,names=null,files=null;
        try{Intent intent=activity.getIntent();String action=intent.getAction();Uri data=intent.getData();
            // Intent extras are trusted only for an ACTION_VIEW intent whose data is the same
            // resource as the current URL. The list key is "video_list" when present, else
            // "playlist", and names and file names are read from that key plus ".name" and
            // ".filename".
            Bundle extras=Intent.ACTION_VIEW.equals(action)&&data!=null&&IncomingQueue.sameResource(url,data.toString())
                ?intent.getExtras():null;String key=extras==null?null:
                    extras.containsKey("video_list")?"video_list":"playlist";
            video=key==null?null:queueArray(extras.get(key),true);
            names=key==null?null:queueArray(extras.get(key+".name"),false);
            files=key==null?null:queueArray(extras.get(key+".filename"),false);
            if(video!=null){String[]aligned=new String[video.length];for(int i=0;i<aligned.length;i++){
                // A blank display name falls back to the file name of the same entry
                String name=names!=null&&i<names.length?names[i]:null;
                if(name==null||name.trim().isEmpty())name=files!=null&&i<files.length?files[i]:null;
                aligned[i]=name;}names=aligned;}
        }catch(RuntimeException ignored){video=null;names=null;}
        // The item MIME type is derived only when the intent supplied a list.
        String mediaType=video==null?null:PlaybackMime.adaptive(activity.getIntent().getType());
        // Headers are copied on the UI thread before the background task reads them.
        Map<String,String>headers=new LinkedHashMap<>(activity.headers); String[]intentList=video,intentNames=names;
        activity.io.submit(()->{
            Map<String,String>selected=IncomingQueue.select(url,intentList,intentNames,this::readableQueueItem);
            Map<String,String>items=selected.isEmpty()?IncomingQueue.siblings(url):selected;
            ui.post(()->{
                // The result is discarded if the player or URL changed, the activity is closing, a
                // playlist got bound, or a non-torrent browse queue appeared meanwhile. It is also
                // discarded if the found items do not include the current URL.
                if(target!=attached||!url.equals(activity.url)||activity.isFinishing()||activity.isDestroyed()||
                    !activeList.isEmpty()||(browseOrder!=null&&!torrentQueue)||
                    !items.containsKey(url))return;
                browseTitles=new LinkedHashMap<>(items);browseOrder=new PlaylistOrder(new ArrayList<>(items.keySet()));
                // Each item's display name is stored under "n:"+url, which mediaName reads later.
                browseUrl=url;torrentQueue=false;SharedPreferences.Editor edit=activity.db.edit();
                for(Map.Entry<String,String>entry:items.entrySet()){
                    edit.putString("n:"+entry.getKey(),entry.getValue());
                    if(mediaType!=null&&!entry.getKey().equals(url)){
                        // Other items get their own MIME entry, or have a stale one removed when
                        // none applies.
                        String itemType=PlaybackMime.queueItem(mediaType,entry.getKey());
                        if(itemType!=null)edit.putString("mime:"+entry.getKey(),itemType);
                        else edit.remove("mime:"+entry.getKey());}
                    if(!entry.getKey().equals(url))activity.watch.rememberHeaders(entry.getKey(),
                        IncomingQueue.headersFor(url,entry.getKey(),headers));}edit.apply();
                activity.transport.refreshQueue();
                if(target.getPlaybackState()==Player.STATE_ENDED)ui.post(()->advance(target));
            });
        });
    }
    /**
     * Accepts an Object[] or an ArrayList of at most 500 entries and returns null for anything
     * else. Non-string entries become null; a Uri is accepted only when paths is true, so ["a", 5]
     * becomes ["a", null].
     */
    private static String[]queueArray(Object raw,boolean paths){
        Object[]source;if(raw instanceof Object[])source=(Object[])raw;
        else if(raw instanceof ArrayList){ArrayList<?>rows=(ArrayList<?>)raw;if(rows.size()>500)return null;
            source=rows.toArray();}else return null;
        if(source.length>500)return null;String[]out=new String[source.length];for(int i=0;i<out.length;i++){
            Object value=source[i];out[i]=value instanceof String||paths&&value instanceof Uri?value.toString():null;}
        return out;
    }
    /**
     * A file: URI must be a readable regular file, and a content: URI must grant read permission
     * to this process. Every other scheme, or a parse failure, counts as unreadable.
     */
    private boolean readableQueueItem(String url){
        try{Uri uri=Uri.parse(url);if("file".equalsIgnoreCase(uri.getScheme())){File file=new File(uri.getPath());
            return file.isFile()&&file.canRead();}
            return "content".equalsIgnoreCase(uri.getScheme())&&activity.checkUriPermission(uri,
                android.os.Process.myPid(),android.os.Process.myUid(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION)==PackageManager.PERMISSION_GRANTED;
        }catch(RuntimeException ignored){return false;}
    }

    void autoNextSettings(){
        String title=localize("Следующая серия автоматически","Наступна серія автоматично","Play next automatically");
        // Option index 1 means on, and the saved boolean preselects it.
        activity.choice(title,new String[]{localize("Выкл.","Вимк.","Off"),
                localize("Вкл.","Увімк.","On")},activity.db.getBoolean(AUTO_NEXT,true)?1:0,
            index->activity.db.edit().putBoolean(AUTO_NEXT,index==1).apply());
    }
    private String localize(String ru,String uk,String en){return activity.l(ru,uk,en);}

    /**
     * The attached player must still be the activity's current one. After a player swap and before
     * attach, this is false and most actions do nothing.
     */
    private boolean playing(){return attached!=null&&attached==activity.player;}
    private boolean seekable(){return playing()&&attached.isCurrentMediaItemSeekable();}
    private String mediaName(String url){
        return activity.db.getString("n:"+url,activity.filename(Uri.parse(url)));
    }
    private String playlists(){return localize("Плейлисты","Плейлисти","Playlists");}
    private String bookmarks(){return localize("Закладки","Закладки","Bookmarks");}
    private String sleep(){return localize("Таймер сна","Таймер сну","Sleep timer");}
    private String remove(){return localize("Удалить","Видалити","Remove");}
    /**
     * Formats as h:mm:ss.mmm, so 3723004 ms gives "1:02:03.004".
     */
    private String clock(long ms){return String.format(Locale.US,"%d:%02d:%02d.%03d",
        ms/3_600_000,ms/60_000%60,ms/1000%60,ms%1000);}
    /**
     * A missing key reads as "[]" and corrupt JSON yields an empty array, so callers never see an
     * exception.
     */
    private JSONArray data(String key){
        try{return new JSONArray(activity.db.getString(key,"[]"));}
        catch(JSONException e){return new JSONArray();}
    }

    /**
     * Empty entries are skipped.
     */
    private List<String>strings(String key){
        JSONArray input=data(key);List<String>items=new ArrayList<>();
        for(int i=0;i<input.length();i++)if(!input.optString(i,"").isEmpty())
            items.add(input.optString(i,""));
        return items;
    }
    private void write(String key,List<String>items){
        activity.db.edit().putString(key,new JSONArray(items).toString()).apply();
    }
    /**
     * Builds a fresh order from preferences on every call. Changes to it persist only through
     * saveOrder or an explicit write.
     */
    private PlaylistOrder order(String listId){return new PlaylistOrder(strings("session.items:"+listId));}
    private void saveOrder(String listId,PlaylistOrder order){write("session.items:"+listId,order.items());}
    private String listName(String listId){return activity.db.getString("session.name:"+listId,"");}

    void attach(){
        // Detaching first removes the old listener and clears the bound list before the new player
        // is taken.
        detach(); if(activity.player==null)return; attached=activity.player;
        // A browse queue belongs to one URL, so it is dropped when the new item is not the one it
        // was opened for.
        if(!activity.url.equals(browseUrl))forgetBrowse();
        // The pending playlist is promoted only when the new item is the one it was pending for,
        // and pending is cleared either way so it cannot apply to a later item.
        if(activity.url.equals(pendingUrl)){activeList=pendingList;activeUrl=pendingUrl;}
        pendingList="";pendingUrl="";
        String key=LOOPS+activity.url;
        // Loop points and the enabled flag are stored per URL and reloaded for each item.
        loopA=activity.db.getLong(key+":a",-1); loopB=activity.db.getLong(key+":b",-1);
        loopEnabled=activity.db.getBoolean(key+":enabled",false);
        ExoPlayer player=attached; listener=new Player.Listener(){
            @Override public void onPlaybackStateChanged(int state){
                // Events from a player that has since been replaced are ignored.
                if(player!=attached)return;
                // Reaching READY ends a pending auto-next, so a later end can advance again. It
                // also re-arms the A–B boundary for the new media.
                if(state==Player.STATE_READY){if(advancing==player)advancing=null;armLoop();}
                if(state==Player.STATE_ENDED)ui.post(()->advance(player));
            }
        };
        // restoreRoute runs before discoverQueue, so a queue handed over by a routed intent stops
        // discovery from replacing it.
        attached.addListener(listener); restoreRoute(); discoverQueue();
    }
    void detach(){
        // The boundary message is cancelled before the player reference is dropped.
        cancelBoundary(); if(attached!=null&&listener!=null)attached.removeListener(listener);
        attached=null; listener=null; advancing=null; activeList=activeUrl="";
    }
    /**
     * Also dismisses any open panel and stops a running sleep timer.
     */
    void destroy(){detach();if(dialog!=null)dialog.dismiss();ui.removeCallbacks(timer);}

    private void advance(ExoPlayer player){
        // Auto-advance requires all of the following: this is still the attached player, no
        // advance has started for it, it has really ended, the activity is in the foreground, and
        // playback was meant to continue.
        if(player!=attached||advancing==player||player.getPlaybackState()!=Player.STATE_ENDED||
            !foreground||!player.getPlayWhenReady())return;
        // An enabled valid A–B loop takes priority and restarts from A instead of moving on.
        if(loopEnabled&&PlaylistOrder.validLoop(loopA,loopB,player.getDuration())&&seekable()){
            player.seekTo(loopA);player.play();return;
        }
        if(!activity.db.getBoolean(AUTO_NEXT,true))return;
        // advancing is set before opening, so duplicate ended posts return early. It is reset if
        // opening throws.
        String next=neighbour(1);if(next==null)return;advancing=player;
        Log.i("TZPlayer","Auto next file");
        try{
            // Caller sessions launch the next item with bookmark 0. Otherwise initialPosition is
            // reset to 0 so the next item starts from its beginning.
            if(isCallerSession())launchLocal(next,activeList,0);else{activity.initialPosition=0;skipFile(1);}
        }catch(RuntimeException error){if(advancing==player)advancing=null;activity.error(error);}
    }

    void startListItem(String listId,String url){
        if(isCallerSession()){launchLocal(url,listId,-1);return;}
        // pending is set before openSaved so attach binds this list to the new item.
        pendingList=listId;pendingUrl=url;activity.openSaved(url,mediaName(url));
    }

    /**
     * True when the activity was started for a result, has a progress target, or was opened by an
     * ACTION_VIEW intent whose data is not a tzplayer URI. Because && binds tighter than ||, the
     * scheme test applies only to the VIEW case.
     */
    private boolean isCallerSession(){Uri current=activity.getIntent().getData();
        return (activity.getCallingPackage()!=null||activity.progressTarget!=null||
            Intent.ACTION_VIEW.equals(activity.getIntent().getAction())&&current!=null&&
                !"tzplayer".equals(current.getScheme()));}
    private void launchLocal(String url,String listId,long position){
        // A name-based UUID of the URL gives the same token for the same URL, so its "route:"
        // entry is simply overwritten.
        String token=UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
        activity.db.edit().putString("route:"+token,url).apply();
        Intent route=new Intent(activity,Main.class).setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse("tzplayer://library/"+token)).putExtra("localQueue",listId);
        // The browse queue travels only when no playlist is given and the target is in that queue.
        // It is written to a one-off preference key that restoreRoute deletes after reading.
        if(listId.isEmpty()&&browseOrder!=null&&browseTitles.containsKey(url)){
            JSONArray rows=new JSONArray();
            for(String entry:browseOrder.items())rows.put(new JSONArray().put(entry).put(browseTitles.get(entry)));
            String key="session.routeBrowse:"+UUID.randomUUID();
            activity.db.edit().putString(key,rows.toString()).apply();
            route.putExtra("localBrowse",key);
        }
        // A negative position adds no bookmark extra.
        if(position>=0)route.putExtra("localBookmark",position);
        activity.startActivity(route);
    }
    private void restoreRoute(){
        Intent incoming=activity.getIntent();Uri data=incoming.getData();
        // Only routed tzplayer intents carry this state.
        if(data==null||!"tzplayer".equals(data.getScheme())||!playing())return;
        String listId=incoming.getStringExtra("localQueue");
        // The list is bound only if it still exists and still contains the current URL.
        if(listId!=null&&strings(LISTS).contains(listId)&&order(listId).items().contains(activity.url)){
            activeList=listId;activeUrl=activity.url;
        }
        String browseKey=incoming.getStringExtra("localBrowse");
        // The prefix check keeps an extra from pointing this code at an unrelated preference key.
        if(browseKey!=null&&browseKey.startsWith("session.routeBrowse:")){
            Map<String,String>items=new LinkedHashMap<>();JSONArray rows=data(browseKey);
            for(int i=0;i<rows.length();i++){JSONArray row=rows.optJSONArray(i);
                // Rows are [url, title] pairs, and rows without a URL are skipped.
                if(row!=null&&!row.optString(0).isEmpty())items.put(row.optString(0),row.optString(1));}
            if(items.containsKey(activity.url)){browseTitles=items;browseOrder=new PlaylistOrder(new ArrayList<>(items.keySet()));
                browseUrl=activity.url;torrentQueue=false;}
            // The stored queue and the extras are removed, so a later attach on the same intent
            // does not apply them again.
            activity.db.edit().remove(browseKey).apply();incoming.removeExtra("localBrowse");
        }
        long position=incoming.getLongExtra("localBookmark",-1);
        if(position>=0)attached.seekTo(position);
        incoming.removeExtra("localQueue");incoming.removeExtra("localBookmark");
    }

    private void cancelBoundary(){
        if(boundary!=null&&!boundary.isCanceled())boundary.cancel();
        boundary=null;
    }
    private void armLoop(){
        if(!loopEnabled||!seekable()||!PlaylistOrder.validLoop(loopA,loopB,attached.getDuration()))return;
        // A position already past B jumps back to A. An armed boundary is left in place; storeLoop
        // cancels it first whenever the points change.
        if(attached.getCurrentPosition()>=loopB)attached.seekTo(loopA); if(boundary!=null)return;
        ExoPlayer player=attached; long start=loopA,end=loopB;
        // The message fires at B on the main looper and is not deleted after delivery, so it
        // repeats on every pass. It seeks only if the loop is still enabled with the same A and B
        // it was created for.
        boundary=player.createMessage((type,payload)->{
            if(player==attached&&loopEnabled&&start==loopA&&end==loopB)player.seekTo(start);
        }).setLooper(Looper.getMainLooper()).setPosition(loopB).setDeleteAfterDelivery(false).send();
    }
    private void storeLoop(){
        String key=LOOPS+activity.url;
        activity.db.edit().putLong(key+":a",loopA).putLong(key+":b",loopB)
            .putBoolean(key+":enabled",loopEnabled).apply();
        cancelBoundary();armLoop();
    }

    private void panel(String title,String message,List<Action>actions){
        // Only one panel exists at a time, and a dialog is never shown on a finishing activity.
        if(activity.isFinishing()||activity.isDestroyed())return;
        if(dialog!=null)dialog.dismiss();
        ScrollView scroll=new ScrollView(activity);
        if(!PlaybackDialogs.active(activity))scroll.setBackgroundColor(0xFF161A2B);
        LinearLayout column=new LinearLayout(activity);column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(activity.dp(18),activity.dp(10),activity.dp(18),activity.dp(10));
        scroll.addView(column);
        if(!message.isEmpty()){
            TextView label=new TextView(activity); label.setText(message);
            label.setTextSize(14); label.setTextColor(0xFFBDC1DF);
            label.setPadding(0,0,0,activity.dp(8)); column.addView(label);
        }
        for(Action action:actions){
            TextView row=new TextView(activity); row.setText(action.text); row.setTextSize(16);
            row.setTextColor(0xFFF5F5FF); row.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));
            row.setFocusable(true); row.setClickable(true); row.setPadding(
                activity.dp(13),activity.dp(9),activity.dp(10),activity.dp(9));
            row.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            params.bottomMargin=activity.dp(4); column.addView(row,params);
            row.setBackground(buttonColor(false));
            row.setOnFocusChangeListener((view,focused)->view.setBackground(buttonColor(focused)));
            // Each row closes the panel before running its action, and most actions then open the
            // next page.
            row.setOnClickListener(view->{if(dialog!=null)dialog.dismiss();action.action.run();});
        }
        AlertDialog created=PlaybackDialogs.builder(activity).setTitle(title).setView(scroll)
            .setNegativeButton(android.R.string.cancel,null).create();
        // The old dialog's dismissal can arrive after the new one is stored, so the reference is
        // cleared only if it still points at this dialog.
        created.setOnDismissListener(done->{if(dialog==created)dialog=null;}); dialog=created;
        // Focus goes to the first action row. It is child 1 when a message label occupies child 0.
        created.show(); if(!actions.isEmpty())column.getChildAt(message.isEmpty()?0:1).requestFocus();
    }
    private GradientDrawable buttonColor(boolean focused){
        GradientDrawable shape=new GradientDrawable(); shape.setCornerRadius(activity.dp(8));
        // Unfocused rows are transparent when PlaybackDialogs.active is true, else dark. A focused
        // row gets a lighter fill and an outline.
        shape.setColor(focused?0xFF4A4575:PlaybackDialogs.active(activity)?0:0xFF282A42);
        if(focused)shape.setStroke(activity.dp(2),0xFFCBC8FF); return shape;
    }

    void show(){
        List<Action>actions=new ArrayList<>();
        actions.add(new Action(playlists(),this::listsPage));
        // Bookmarks open for the playing item, or else list every file that has marks.
        actions.add(new Action(bookmarks(),()->{if(playing())marksPage(activity.url);else marksLibrary();}));
        // The A–B entry appears only while a current player is attached.
        if(playing())actions.add(new Action("A–B   ·   "+
            localize("Повтор фрагмента","Повтор фрагмента","Loop a section"),this::loopPage));
        actions.add(new Action(sleep(),this::sleepPage));
        panel(localize("Очередь и закладки","Черга й закладки","Queue and bookmarks"),
            playing()?activity.title:"",actions);
    }

    private void listsPage(){
        List<Action>actions=new ArrayList<>();
        actions.add(new Action("＋  "+localize("Создать плейлист","Створити плейлист","Create playlist"),()->
            activity.input(playlists(),"",name->{
                // An empty name creates nothing and reopens the list page.
                if(name.isEmpty()){listsPage();return;}
                // A random UUID becomes the list id. It is appended to LISTS and its name is
                // stored under "session.name:"+id.
                String listId=UUID.randomUUID().toString();List<String>lists=strings(LISTS);lists.add(listId);
                activity.db.edit().putString(LISTS,new JSONArray(lists).toString())
                    .putString("session.name:"+listId,name).apply(); listPage(listId);
            })));
        for(String listId:strings(LISTS))
            actions.add(new Action(listName(listId)+"   ·   "+order(listId).items().size(),
                    ()->listPage(listId)));
        panel(playlists(),"",actions);
    }

    private void listPage(String listId){
        List<String>items=order(listId).items(); List<Action>actions=new ArrayList<>();
        if(!items.isEmpty())actions.add(new Action("▶   "+
            localize("С начала","Із початку","Play from first item"),
            ()->startListItem(listId,items.get(0))));
        // The current item can be added only while it is playing and not already in the list.
        if(playing()&&!items.contains(activity.url))actions.add(new Action("＋  "+activity.title,()->{
            addToList(listId,activity.url,activity.title);listPage(listId);}));
        actions.add(new Action("＋  "+localize("Из медиатеки или истории","З медіатеки або історії",
                "From library or history"),()->pickItem(listId)));
        for(int i=0;i<items.size();i++){
            String item=items.get(i),watched=activity.watched.isWatched(item)?"✓  ":"";
            actions.add(new Action((i+1)+".   "+watched+mediaName(item),
                    ()->entryPage(listId,item)));
        }
        actions.add(new Action(remove()+"   ·   "+listName(listId),()->
            PlaybackDialogs.builder(activity).setTitle(remove()+" «"+listName(listId)+"»?")
                .setNegativeButton(android.R.string.cancel,(d,w)->listPage(listId))
                .setPositiveButton(android.R.string.ok,(d,w)->{
                    // Deleting removes the id, items and name. A list bound to the playing item is
                    // unbound so neighbour stops using it.
                    List<String>lists=strings(LISTS);lists.remove(listId);
                    activity.db.edit().putString(LISTS,new JSONArray(lists).toString())
                        .remove("session.items:"+listId).remove("session.name:"+listId).apply();
                    if(listId.equals(activeList)){activeList="";activeUrl="";}
                    listsPage();
                }).show()));
        panel(listName(listId),"",actions);
    }
    private void addToList(String listId,String url,String name){
        // The display name is stored alongside so mediaName can show it later.
        PlaylistOrder order=order(listId);order.add(url);
        activity.db.edit().putString("session.items:"+listId,new JSONArray(order.items()).toString())
            .putString("n:"+url,name).apply();
    }
    private void pickItem(String listId){
        // Merges library, history and watch-later entries without duplicates, drops those already
        // in the list, and sorts by display name ignoring case.
        Set<String>known=new LinkedHashSet<>(activity.entries("lib"));known.addAll(activity.entries("history"));
        known.addAll(activity.entries("later"));List<String>candidates=new ArrayList<>(known);
        candidates.removeAll(order(listId).items());candidates.sort(Comparator.comparing(this::mediaName,String.CASE_INSENSITIVE_ORDER));
        List<Action>actions=new ArrayList<>();
        for(String item:candidates)actions.add(new Action(mediaName(item),()->{
            addToList(listId,item,mediaName(item));listPage(listId);}));
        panel(listName(listId),candidates.isEmpty()?localize("Нет доступных файлов","Немає доступних файлів",
            "No more library items"):"",actions);
    }
    private void entryPage(String listId,String url){
        List<String>items=order(listId).items();int index=items.indexOf(url);List<Action>actions=new ArrayList<>();
        actions.add(new Action("▶   "+localize("Воспроизвести отсюда","Відтворити звідси","Play from here"),
            ()->startListItem(listId,url)));
        actions.add(new Action(activity.watched.action(url),
            ()->{activity.watched.toggle(url);listPage(listId);}));
        // Move up is offered when the item is not first, and move down when it is not last.
        if(index>0)actions.add(new Action("↑   "+localize("Выше","Вище","Move up"),
            ()->move(listId,url,-1)));
        if(index<items.size()-1)actions.add(new Action("↓   "+localize("Ниже","Нижче","Move down"),
            ()->move(listId,url,1)));
        actions.add(new Action(remove(),()->{PlaylistOrder order=order(listId);order.remove(url);
            saveOrder(listId,order);listPage(listId);}));
        panel(mediaName(url),listName(listId),actions);
    }
    private void move(String listId,String url,int direction){
        PlaylistOrder order=order(listId);order.move(url,direction);saveOrder(listId,order);listPage(listId);
    }

    private void marksLibrary(){
        // Lists every URL recorded in the "session.marked" set, sorted by display name.
        List<Action>actions=new ArrayList<>();List<String>known=new ArrayList<>(activity.entries("session.marked"));
        known.sort(Comparator.comparing(this::mediaName,String.CASE_INSENSITIVE_ORDER));
        for(String url:known)actions.add(new Action(mediaName(url),()->marksPage(url)));
        panel(bookmarks(),actions.isEmpty()?localize("Закладку можно добавить во время просмотра",
            "Закладку можна додати під час перегляду","Add bookmarks during playback"):"",actions);
    }
    private void marksPage(String url){
        List<Action>actions=new ArrayList<>();
        // A new mark can be added only for the item playing now and only when it is seekable. The
        // position is taken at the tap, before the name is typed.
        if(playing()&&url.equals(activity.url)&&seekable())
            actions.add(new Action("＋  "+localize("Закладка в текущей позиции","Закладка в поточній позиції",
                "Bookmark current position"),()->{long position=attached.getCurrentPosition();
                    activity.input(bookmarks(),clock(position),name->saveMark(url,position,name));}));
        JSONArray source=data(MARKS+url);List<Object>items=new ArrayList<>();
        for(int i=0;i<source.length();i++)if(source.optJSONObject(i)!=null)items.add(source.optJSONObject(i));
        // Marks are shown in time order. Entries that are not JSON objects are skipped.
        items.sort(Comparator.comparingLong(value->((JSONObject)value).optLong("ms")));
        for(Object value:items){JSONObject mark=(JSONObject)value;long position=mark.optLong("ms");
            String name=mark.optString("name");
            // The name is appended only when it differs from the time text, which is the default
            // name.
            actions.add(new Action(clock(position)+(name.equals(clock(position))?"":"   ·   "+name),()->{
                List<Action>options=new ArrayList<>();options.add(new Action("▶  "+
                    localize("Перейти","Перейти","Go to position"),()->{
                        // For another file, a caller session launches it with the bookmark
                        // position. Otherwise any playlist binding is dropped and the file is
                        // opened before the seek.
                        if(!(playing()&&url.equals(activity.url))){
                            if(isCallerSession()){launchLocal(url,"",position);return;}
                            activeList="";activeUrl="";activity.openSaved(url,mediaName(url));}
                        if(activity.player!=null){activity.player.seekTo(position);activity.player.play();}}));
                options.add(new Action(remove(),()->deleteMark(url,position)));
                panel(name,clock(position),options);}));}
        panel(bookmarks(),mediaName(url),actions);
    }
    private void saveMark(String url,long position,String name){
        // A mark at the same millisecond is replaced rather than duplicated.
        JSONArray source=data(MARKS+url);for(int i=source.length()-1;i>=0;i--){JSONObject item=source.optJSONObject(i);
            if(item!=null&&item.optLong("ms")==position)source.remove(i);}
        // An empty name defaults to the time text.
        try{source.put(new JSONObject().put("ms",position).put("name",name.isEmpty()?clock(position):name));}
        catch(JSONException e){throw new IllegalStateException(e);}
        // A new set is written that includes this URL, and the current title is saved as its
        // display name.
        Set<String>marked=new HashSet<>(activity.entries("session.marked"));marked.add(url);
        activity.db.edit().putString(MARKS+url,source.toString()).putStringSet("session.marked",marked)
            .putString("n:"+url,activity.title).apply();
        marksPage(url);
    }
    private void deleteMark(String url,long position){
        JSONArray source=data(MARKS+url);
        for(int i=source.length()-1;i>=0;i--){
            JSONObject item=source.optJSONObject(i);if(item!=null&&item.optLong("ms")==position)source.remove(i);
        }
        Set<String>marked=new HashSet<>(activity.entries("session.marked"));
        // The URL leaves the marked set only when its last mark is removed.
        if(source.length()==0)marked.remove(url);
        activity.db.edit().putString(MARKS+url,source.toString()).putStringSet(
            "session.marked",marked).apply();
        marksPage(url);
    }

    private void loopPage(){
        List<Action>actions=new ArrayList<>();
        if(seekable()){
            actions.add(new Action("A   ·   "+localize("Начало здесь","Початок тут","Set start here"),()->{
                // Setting A disables the loop, and an existing B that is not after the new A is
                // cleared.
                loopA=attached.getCurrentPosition();loopEnabled=false;
                if(loopB<=loopA)loopB=-1;storeLoop();loopPage();}));
            if(loopA>=0)actions.add(new Action("B   ·   "+localize("Конец здесь","Кінець тут","Set end here"),
                ()->{long b=attached.getCurrentPosition();if(PlaylistOrder.validLoop(loopA,b,attached.getDuration())){
                    loopB=b;loopEnabled=true;storeLoop();}else activity.say(
                    localize("B должна быть позже A","B має бути після A","B must be after A"));loopPage();}));
            if(PlaylistOrder.validLoop(loopA,loopB,attached.getDuration()))actions.add(new Action(
                localize(loopEnabled?"Отключить повтор":"Повторять фрагмент",
                    loopEnabled?"Вимкнути повтор":"Повторювати фрагмент",
                    loopEnabled?"Disable loop":"Enable loop"),
                ()->{loopEnabled=!loopEnabled;if(loopEnabled)attached.seekTo(loopA);
                    storeLoop();loopPage();}));
        }
        // Remove resets both points and disables the loop.
        if(loopA>=0||loopB>=0)actions.add(new Action(remove(),
            ()->{loopA=-1;loopB=-1;loopEnabled=false;storeLoop();loopPage();}));
        String state="A   "+(loopA>=0?clock(loopA):"—")+"      B   "+
                (loopB>=0?clock(loopB):"—")+(loopEnabled?"    ↻":"");
        panel("A–B",seekable()?state:state+"   "+
            localize("Перемотка недоступна","Перемотування недоступне","Seeking unavailable"),
            actions);
    }

    private void sleepPage(){
        List<Action>actions=new ArrayList<>();int[]minutes={15,30,45,60,90};
        for(int minute:minutes)actions.add(new Action(minute+" "+localize("мин","хв","min"),()->{
            // A new timer replaces the previous one. deadline uses elapsedRealtime so the
            // remaining time can be shown.
            ui.removeCallbacks(timer);deadline=SystemClock.elapsedRealtime()+minute*60_000L;
            ui.postDelayed(timer,minute*60_000L);
            activity.say(sleep()+" · "+minute+" "+localize("мин","хв","min"));
        }));
        if(deadline>0)actions.add(new Action(localize("Выключить таймер","Вимкнути таймер","Cancel timer"),
            ()->{ui.removeCallbacks(timer);deadline=0;}));
        // The remaining time is rounded up to whole minutes: 61000 ms left gives
        // (61000+59999)/60000 = 2 min.
        long left=Math.max(0,deadline-SystemClock.elapsedRealtime());
        panel(sleep(),left>0?(left+59_999)/60_000+" "+localize("мин осталось","хв залишилось","min remaining"):"",
            actions);
    }
    /**
     * When it fires, the timer clears deadline and pauses whatever player is attached at that
     * moment.
     */
    private final Runnable timer=()->{deadline=0;if(attached!=null)attached.pause();};

    /**
     * A labelled menu row together with the code it runs when chosen.
     */
    private static final class Action{final String text;final Runnable action;
        Action(String text,Runnable action){this.text=text;this.action=action;}}
}
