/*
 * Runs the player's single activity: it draws page-style menus of focusable buttons, opens media
 * from view intents, saved routes or file pickers, and plays it with ExoPlayer on a full-screen
 * SurfaceView. Each helper object is built with this activity and reaches back into its shared
 * fields such as player, db, url, title, headers, col and page. play() releases any earlier
 * player, swaps the content view for a video frame, builds a data source chain for the URI's kind
 * and attaches listeners; onBackPressed() releases it again and restores the screen that was
 * showing before. Progress is stored in the "library" preferences and also handed to the caller
 * through setResult and, when one was accepted, a PendingIntent. The page counter lets background
 * work notice that the screen has changed before it redraws.
 */
package info.syvolix.player;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;

import jcifs.CIFSContext;
import jcifs.smb.SmbFile;

public final class Main extends LocalizedActivity {
    /**
     * Back action for nested folder screens; page() and home() clear it, and onBackPressed() runs
     * it only outside video when no disc menu is active.
     */
    Runnable folderBack;
    private AlertDialog playbackMenu;
    /**
     * Bumped by page() and play(). Background work captures it as a token and redraws only if it
     * still matches, so a late scan cannot replace a newer screen.
     */
    int page;
    ExoPlayer player;
    PlaybackAudio audio;
    TextView sub; FrameLayout frame; SurfaceView activeSurface; BitmapCaptions bitmapCaptions;
    boolean video, inSettings, onDashboard;
    /**
     * Screen to return to after playback. play() fills these only when it is not already in video
     * and the activity was not opened by ACTION_VIEW, so replaying inside video keeps the original
     * menu; onBackPressed() restores and clears them.
     */
    private View returnView; private boolean returnDashboard, returnSettings; private View returnFocus;
    LinearLayout col; SharedPreferences db;
    /**
     * url and title describe the current media; subtitle is a side-loaded subtitle URI string,
     * empty when none. afterVideo runs once when back leaves video. started is set on STATE_READY
     * and finished on STATE_ENDED, which stops saveProgress() from writing a position after the
     * end.
     */
    String url="", title="", subtitle=""; Runnable afterVideo; boolean started, finished;
    Map<String,String> headers = new HashMap<>();
    /**
     * Single worker thread, so folder scans, SSDP discovery and DLNA sends run one at a time off
     * the UI thread; results come back through runOnUiThread, and onDestroy() shuts it down.
     */
    ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * progressTarget is accepted in onCreate() only when both the calling package and the
     * PendingIntent's creator are the expected package; while it is set, the ContinueWatching
     * publish and finish calls are skipped.
     */
    PendingIntent progressTarget; ContinueWatching watch;
    final TorrPlayback torrPlayback = new TorrPlayback(this);
    final PlaybackDisplay display = new PlaybackDisplay(this);
    final SessionTools sessionTools = new SessionTools(this);
    final SavedLists savedLists = new SavedLists(this);
    final WatchedVideos watched = new WatchedVideos(this);
    final TransportBar transport = new TransportBar(this);
    final PlaybackPreferences playPrefs = new PlaybackPreferences(this);
    final SourceAccounts accounts = new SourceAccounts(this);
    final SmbLibrary smbLibrary = new SmbLibrary(this);
    final LocalVideos localVideos = new LocalVideos(this);
    final DiscBrowser discs = new DiscBrowser(this);
    final DiscMenu discMenu = new DiscMenu(this);
    final HomePremium homePremium = new HomePremium(this);
    final Dashboard dashboard = new Dashboard(this);
    final PlayerUpdates.LaunchCheck launchCheck = new PlayerUpdates.LaunchCheck(this);
    final UpnpLibrary upnp = new UpnpLibrary(this);
    final WebDavLibrary webDav = new WebDavLibrary(this);
    final PosterLibrary library = new PosterLibrary(this);
    final LibraryFolders libraryFolders = new LibraryFolders(this);
    /**
     * size is the last size reported by the player and feeds layoutVideo(). initialPosition is -1
     * when no start position was given; play() uses it once and then resets it to -1.
     */
    VideoSize size = VideoSize.UNKNOWN; long initialPosition = -1;
    final DiagnosticExport diagnostics = new DiagnosticExport(this);
    // Hands the playback position back to the caller and, if registered, to its progress PendingIntent.
    void reportResult(long position,long duration,boolean completed){Intent result=new Intent().setData(Uri.parse(url)).putExtra("position",ResumePolicy.resultPosition(position,duration,completed)).putExtra("duration",(int)Math.min(Integer.MAX_VALUE,Math.max(0L,duration))).putExtra("completed",completed);setResult(RESULT_OK,result);PendingIntent target=progressTarget;if(target!=null){try{target.send(this,RESULT_OK,result);}catch(PendingIntent.CanceledException e){progressTarget=null;}}}
    /**
     * Tries the SMB, UPnP and WebDAV handlers in that order and stops at the first that takes the
     * address. Otherwise it restores the headers stored for the address, drops any side-loaded
     * subtitle and plays it directly.
     */
    void openSaved(String u,String n){ if(smbLibrary.reconnect(u,n)||upnp.openRegistered(u,n)||webDav.reconnect(u,n)) return; watch.restoreHeaders(u,headers); subtitle=""; play(u,n); }
    /**
     * Chooses by the language of the first configured locale: "uk" gives the second string, "ru"
     * the first, and any other language the English third.
     */
    String l(String ru,String uk,String en){ String lang=getResources().getConfiguration().getLocales().get(0).getLanguage(); return lang.equals("uk")?uk:lang.equals("ru")?ru:en; }
    /**
     * Rounds to whole pixels; at density 2.0, dp(34) gives 68 px, and at 1.5, dp(3) gives 4.5,
     * which rounds to 5.
     */
    int dp(int d){return Math.round(d*getResources().getDisplayMetrics().density);}
    void say(String m){Toast.makeText(this,m,Toast.LENGTH_LONG).show();}
    /**
     * Adds the long-press hint once per page, lets watched mark the button as seen, and opens the
     * watched menu on long press. Callers such as rows() may replace that long-press listener
     * afterwards.
     */
    Button mediaButton(String text,String url,Runnable action){
        longPressHint();
        Button b=btn(text,action);
        watched.button(b,url,text);
        b.setOnLongClickListener(v->{ watched.menu(url,text); return true; });
        return b;
    }
    /**
     * Starts a new menu screen. It clears navigation flags, bumps page and sets col to a fresh
     * column inside a scroll view. Later label(), btn() and hint calls add to col, so page() must
     * run before the rows are built.
     */
    void page(String title){ folderBack=null; onDashboard=false; inSettings=false; page++; ScrollView scroll=new ScrollView(this); scroll.setBackgroundColor(0xFF101527); col=new LinearLayout(this); col.setPadding(dp(34),dp(20),dp(34),dp(32)); col.setOrientation(LinearLayout.VERTICAL); scroll.addView(col); setContentView(scroll); label(title,25); }
    void label(String text,int size){ TextView t=new TextView(this); t.setTextColor(0xFFDFDBFF); t.setText(text); t.setTextSize(size); t.setPadding(0,dp(6),0,dp(6)); col.addView(t); }
    String longPressText(){ return l("Удерживайте OK — дополнительные действия","Утримуйте OK — додаткові дії","Hold OK for more actions"); }
    /**
     * The tag lookup keeps one hint per page. It is inserted at index min(1, childCount), directly
     * after the title label, or at 0 on an empty column.
     */
    void longPressHint(){ if(col.findViewWithTag("long-press-hint")!=null) return; TextView t=new TextView(this); t.setTag("long-press-hint"); t.setText(longPressText()); t.setTextSize(14); t.setTextColor(0xFFA9D7E7); t.setPadding(0,dp(4),0,dp(10)); col.addView(t,Math.min(1,col.getChildCount())); }
    /**
     * Adds the focused state first because a StateListDrawable uses the first matching entry, and
     * the empty state set matches every state; in reverse order the focused look would never show.
     */
    void styleButton(Button b){ b.setTextColor(0xFFF0F7FF); b.setTextSize(15); b.setAllCaps(false); b.setPadding(dp(16),dp(9),dp(16),dp(9)); StateListDrawable sd=new StateListDrawable(); for(boolean focused:new boolean[]{true,false}){ GradientDrawable d=new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{focused?0xFF245D74:0xFF21344C,focused?0xFF354869:0xFF18253A}); d.setCornerRadius(dp(10)); d.setStroke(dp(1),focused?0xFF9CF0FF:0xFF34465A); sd.addState(focused?new int[]{android.R.attr.state_focused}:new int[]{},d);} b.setBackground(sd); }
    Button btn(String s,Runnable a){
        Button b=new Button(this);
        styleButton(b);
        b.setAllCaps(false);
        b.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
        b.setText(s);
        b.setOnClickListener(v->a.run());
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);
        p.setMargins(0,dp(3),0,dp(3));
        col.addView(b,p);
        // On leanback devices the first button added claims focus. The posted retry runs only if
        // col is still the same page, the button is still attached, shown and enabled, and nothing
        // else has taken focus.
        if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)&&col.findFocus()==null){
            LinearLayout owner=col;
            b.requestFocusFromTouch();
            b.post(()->{
                if(col!=owner||b.getParent()!=owner||owner.findFocus()!=null||
                        !b.isShown()||!b.isEnabled())return;
                b.requestFocusFromTouch();
            });
        }
        return b;
    }

    @Override public void onCreate(Bundle state){
        // Preferences, pending library state and diagnostics state are restored before anything
        // else reads them. A saved "settingsOpen" flag reopens settings and skips intent handling.
        super.onCreate(state); db=getSharedPreferences("library",MODE_PRIVATE);
        library.restorePending(state);
        diagnostics.restoreState(state);
        audio=new PlaybackAudio(this); watch=new ContinueWatching(this); watch.migratePreviousPlayback();
        if(state!=null&&state.getBoolean("settingsOpen")){dashboard.settings(true);return;}
        if(Intent.ACTION_VIEW.equals(getIntent().getAction())&&getIntent().getData()!=null){
            Uri uri=getIntent().getData();
            // App-internal links carry an id whose "route:" entry holds the real address. An
            // unknown id finishes the activity; a known one opens through openSaved() with its
            // stored name.
            if("tzplayer".equals(uri.getScheme())){
                String id=uri.getLastPathSegment(); String safe=db.getString("route:"+id,""); if(safe.isEmpty()){finish();return;}
                openSaved(safe,db.getString("n:"+safe,getString(R.string.video))); return;
            }
            String scheme=uri.getScheme();
            // Only these schemes are played from outside; any other scheme, including a null one,
            // finishes the activity.
            if(!Arrays.asList("https","http","file","content","smb").contains(scheme)){finish();return;}
            // Headers come from two places and merge into the same map: String values of the
            // HTTP_HEADERS bundle, skipping other types, and the "headers" string array extra,
            // which is passed to RequestHeaders.pairs().
            Bundle nameHeaders=getIntent().getBundleExtra("android.media.intent.extra.HTTP_HEADERS");
            if(nameHeaders!=null)for(String n:nameHeaders.keySet())if(nameHeaders.get(n) instanceof String)RequestHeaders.put(headers,n,nameHeaders.getString(n));
            RequestHeaders.pairs(headers,getIntent().getStringArrayExtra("headers"));
            // Keeps read access across restarts only when the sender granted persistable
            // permission; a SecurityException is ignored and playback goes on with the temporary
            // grant.
            if("content".equals(scheme)&&(getIntent().getFlags()&Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)!=0){ try{getContentResolver().takePersistableUriPermission(uri,Intent.FLAG_GRANT_READ_URI_PERMISSION);}catch(SecurityException ignored){} }
            // An adaptive MIME type is stored under "mime:"+uri for play() to use. A concrete type
            // removes any earlier entry, and any other type leaves the stored value unchanged.
            String m=PlaybackMime.adaptive(getIntent().getType());
            if(m!=null)db.edit().putString("mime:"+uri,m).apply(); else if(PlaybackMime.concrete(getIntent().getType()))db.edit().remove("mime:"+uri).apply();
            // Title precedence is the "title" extra, then "forcename", then EXTRA_TITLE, then the
            // stored name, and last the provider's display name for content URIs or the last path
            // segment for others.
            String forced=getIntent().getStringExtra("title");
            if(forced==null)forced=getIntent().getStringExtra("forcename");
            if(forced==null&&getIntent().getCharSequenceExtra(Intent.EXTRA_TITLE)!=null)forced=getIntent().getCharSequenceExtra(Intent.EXTRA_TITLE).toString();
            if(forced==null)forced=db.getString("n:"+uri,"content".equals(scheme)?name(uri):filename(uri));
            // Progress callbacks are accepted only from this one caller, and only when the
            // PendingIntent was also created by that package.
            if("app.infinitus.cinema".equals(getCallingPackage())){
                PendingIntent pending=getIntent().getParcelableExtra("app.infinitus.cinema.PROGRESS");
                if(pending!=null&&"app.infinitus.cinema".equals(pending.getCreatorPackage()))progressTarget=pending;
            }
            watch.external(uri.toString(),getIntent(),progressTarget!=null);
            watch.rememberHeaders(uri.toString(),headers);
            // A negative position extra is clamped to 0; play() uses it in place of the stored
            // position.
            if(getIntent().hasExtra("position")) initialPosition=Math.max(0,getIntent().getIntExtra("position",0));
            play(uri.toString(),forced);
            return;
        }
        home();
    }

    /**
     * Falls back to the generic video string when the URI has no path segment.
     */
    String filename(Uri uri){ String value=uri.getLastPathSegment(); return value==null ? getString(R.string.video) : value; }

    void home(){folderBack=null;dashboard.home();}

    /**
     * Accepts only http or https addresses with a host and no user info, so credentials inside the
     * URL are refused.
     */
    boolean web(String v){Uri u=Uri.parse(v);return("https".equals(u.getScheme())||"http".equals(u.getScheme()))&&u.getHost()!=null&&u.getUserInfo()==null;}

    /**
     * The entered text is trimmed before it reaches the callback; cancel does nothing.
     */
    void input(String hint,String value,Accept a){EditText e=new EditText(this);e.setSingleLine();e.setText(value);PlaybackDialogs.builder(this).setTitle(hint).setView(e).setPositiveButton(android.R.string.ok,(d,w)->a.run(e.getText().toString().trim())).setNegativeButton(android.R.string.cancel,null).show();}

    /**
     * Index 1 opens manual entry. Otherwise SSDP discovery runs on io; if nothing answers, manual
     * entry opens instead, and a picked name stores the key at the same index of the key list as
     * "renderer".
     */
    void remoteSetup(){PlaybackDialogs.builder(this).setTitle("DLNA / UPnP").setItems(new String[]{l("Найти в локальной сети","Знайти в локальній мережі","Find on LAN"),getString(R.string.device_description_url)},(d,w)->{if(w==1){remoteManual();return;}say("SSDP…");io.submit(()->{try{Map<String,String>rs=Renderer.discover();runOnUiThread(()->{if(rs.isEmpty()){say(l("Устройства не ответили","Пристрої не відповіли","No renderer responded"));remoteManual();return;}List<String>ls=new ArrayList<>(rs.keySet());PlaybackDialogs.builder(this).setTitle("DLNA").setItems(rs.values().toArray(new String[0]),(dd,ww)->db.edit().putString("renderer",ls.get(ww)).apply()).show();});}catch(Exception e){error(e);}});}).show();}
    /**
     * The address is stored only if web() accepts it; a toast reports either outcome.
     */
    void remoteManual(){input("DLNA · "+getString(R.string.device_description_url),db.getString("renderer","http://"),u->{String message;if(web(u)){db.edit().putString("renderer",u).apply();message="DLNA URL ✓";}else message=getString(R.string.http_url_required);say(message);});}

    /**
     * Returns a copy because the set returned by SharedPreferences must not be changed in place.
     */
    Set<String> entries(String key){return new HashSet<>(db.getStringSet(key,Collections.emptySet()));}
    /**
     * Adding a value that is already present leaves the set unchanged but still overwrites its
     * stored name.
     */
    void add(String key,String value,String name){Set<String> values=entries(key);values.add(value);db.edit().putStringSet(key,values).putString("n:"+value,name).apply();}
    /**
     * History is sorted newest first by its "ts:" time, with missing times counting as 0. Other
     * lists are sorted by stored name, ignoring case. At most max rows are shown, each long press
     * is replaced by the saved-list item menu, and an empty list shows a dash.
     */
    void rows(String key,int max){List<String>v=new ArrayList<>(entries(key));v.sort(key.equals("history")?(a,b)->Long.compare(db.getLong("ts:"+b,0),db.getLong("ts:"+a,0)):Comparator.comparing(s->db.getString("n:"+s,s),String.CASE_INSENSITIVE_ORDER));int index=0;for(String value:v){if(index++>=max)break;String name=db.getString("n:"+value,filename(Uri.parse(value)));mediaButton(name,value,()->openSaved(value,name)).setOnLongClickListener(view->{savedLists.item(key,value,name);return true;});}if(v.isEmpty())label("—",16);}
    /**
     * "lib" shows the poster wall; other keys show a clear button and up to 2000 rows.
     */
    void list(String key){page(key.equals("lib")?l("Медиатека","Медіатека","Library"):key.equals("history")?l("История просмотра","Історія перегляду","Playback history"):l("Смотреть позже","Переглянути пізніше","Watch later"));if(key.equals("lib"))library.wall();else{savedLists.clearButton(key);rows(key,2000);}}
    /**
     * kind 1 picks a video file, 2 a folder tree to scan, and 3 any file used as a subtitle, as
     * handled in onActivityResult(). On leanback, kinds 1 and 2 use the built-in local browser
     * instead of the system picker.
     */
    void pick(int kind){
        if((kind==1||kind==2)&&getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)){localVideos.open(kind==2);return;}
        systemPick(kind);
    }
    /**
     * The kind doubles as the request code. Tree picking sets no type. If no picker exists, kinds
     * 1 and 2 fall back to the local browser and kind 3 shows a toast.
     */
    void systemPick(int kind){Intent i=new Intent(kind==2?Intent.ACTION_OPEN_DOCUMENT_TREE:Intent.ACTION_OPEN_DOCUMENT);if(kind!=2)i.setType(kind==3?"*/*":"video/*").addCategory(Intent.CATEGORY_OPENABLE);i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);try{startActivityForResult(i,kind);}catch(ActivityNotFoundException unused){if(kind==1||kind==2){localVideos.open(kind==2);return;}say(l("Нет системного выбора файлов","Немає системного вибору файлів","No system file picker"));}}

    /**
     * LocalVideos.PERMISSION is the request code whose result goes to localVideos.
     */
    @Override public void onRequestPermissionsResult(int c,String[] p,int[] r){super.onRequestPermissionsResult(c,p,r);if(c==LocalVideos.PERMISSION)localVideos.granted(r.length>0&&r[0]==PackageManager.PERMISSION_GRANTED);}

    /**
     * The disc, diagnostics and library handlers each get the first chance to take the result.
     * Otherwise only RESULT_OK with data continues. Request 2 scans the tree on io, guarded by
     * both the page token and the folder revision; request 3 sets the subtitle and replays the
     * current url; request 1 adds the file to the library and plays it with headers cleared.
     */
    @Override protected void onActivityResult(int request,int result,Intent intent){super.onActivityResult(request,result,intent);if(discs.result(request,result,intent)||diagnostics.onResult(request,result,intent)||library.onResult(request,result,intent))return;if(result!=RESULT_OK||intent==null||intent.getData()==null)return;Uri uri=intent.getData();try{getContentResolver().takePersistableUriPermission(uri,Intent.FLAG_GRANT_READ_URI_PERMISSION);}catch(SecurityException ignored){}if(request==2){int token=page;int folderToken=libraryFolders.revision();io.submit(()->{try{PosterLibrary.Batch values=new PosterLibrary.Batch();scan(uri,DocumentsContract.getTreeDocumentId(uri),values,new HashSet<>(),0);runOnUiThread(()->{libraryFolders.saveScan(DocumentsContract.buildDocumentUriUsingTree(uri,DocumentsContract.getTreeDocumentId(uri)).toString(),values,folderToken);if(page==token)list("lib");});}catch(Exception e){error(e);}});}else if(request==3){subtitle=uri.toString();play(url,title);}else if(request==1){String name=name(uri);add("lib",uri.toString(),name);headers.clear();subtitle="";play(uri.toString(),name);}}
    /**
     * name() asks the provider for DISPLAY_NAME and falls back to the path segment on any failure.
     * stem() drops only the last extension and lowercases, so "Film.Part1.MKV" becomes
     * "film.part1".
     */
    String name(Uri uri){try(Cursor c=getContentResolver().query(uri,new String[]{OpenableColumns.DISPLAY_NAME},null,null,null)){if(c!=null&&c.moveToFirst())return c.getString(0);}catch(Exception ignored){}return filename(uri);} boolean movie(String s){return s.toLowerCase(Locale.ROOT).matches(".*\\.(mp4|mkv|webm|avi|mov|ts|m2ts|m4v|mpg|mpeg|wmv|vob|m3u8|mpd|iso|bdmv)$");} String stem(String s){int p=s.lastIndexOf('.');return(p>=0?s.substring(0,p):s).toLowerCase(Locale.ROOT);} void saveBatch(Map<String,String>v){library.saveBatch(v);}
    void scan(Uri tree,String doc,Map<String,String>out,Set<String> seen,int depth){
        // Stops below 16 folder levels. seen guards against visiting a document twice, and both
        // the visited-folder count and the collected entries are capped at 2000. seen.add runs
        // before the size check, so the folder over the limit is still recorded as seen.
        if(depth>16||!seen.add(doc)||seen.size()>2000||out.size()>=2000)return;
        Uri children=DocumentsContract.buildChildDocumentsUriUsingTree(tree,doc);
        try(Cursor c=getContentResolver().query(children,new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,DocumentsContract.Document.COLUMN_DISPLAY_NAME,DocumentsContract.Document.COLUMN_MIME_TYPE},null,null,null)){
            if(c==null)return;
            while(c.moveToNext()&&out.size()<2000){
                String id=c.getString(0),name=c.getString(1);
                if(!LibraryScanPolicy.include(name,false,libraryFolders.includeHidden()))continue;
                // Folders recurse one level deeper. Video files and sidecar files are recorded
                // with the document URI of their parent folder, built from the same tree.
                if(DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2)))scan(tree,id,out,seen,depth+1);
                else if(movie(name)||PosterLibrary.sidecar(name))PosterLibrary.record(out,DocumentsContract.buildDocumentUriUsingTree(tree,id).toString(),name,DocumentsContract.buildDocumentUriUsingTree(tree,doc).toString());
            }
        }
    }

    void share(){smbLibrary.open();}
    void scanShare(String baseUrl,CIFSContext context,Map<String,String>out,int depth,int[]scanned)throws Exception{
        // The one-element array acts as a counter shared across the recursion. The post-increment
        // lets calls that see 0 through 1000 list their folder, so at most 1001 folders are
        // entered; depth is capped at 12 and entries at 2000.
        if(depth>12||scanned[0]++>1000||out.size()>=2000)return;
        try(SmbFile folder=new SmbFile(baseUrl,context)){
            for(SmbFile item:folder.listFiles()){
                try{
                    String name=item.getName();
                    boolean includeHidden=libraryFolders.includeHidden();
                    if(!LibraryScanPolicy.include(name,false,includeHidden)
                            ||!includeHidden&&item.isHidden())continue;
                    if(item.isDirectory())scanShare(item.getCanonicalPath(),context,out,depth+1,scanned);
                    else if(movie(name)||PosterLibrary.sidecar(name))PosterLibrary.record(out,item.getCanonicalPath(),name,baseUrl);
                }finally{item.close();}
                // Checked after every item so a deep subfolder that filled the map stops this
                // level at once.
                if(out.size()>=2000)return;
            }
        }
    }

    /**
     * Posts to the UI thread, so workers on io may call it; only the exception's class name is
     * shown.
     */
    void error(Exception e){runOnUiThread(()->say(e.getClass().getSimpleName()+": "+l("не удалось выполнить операцию","не вдалося виконати операцію","operation failed")));}

    void play(String uri,String displayTitle) {
        discMenu.beforePlay(uri);
        // Disc images and folders go to the disc browser before any playback state is touched.
        if (DiscAddress.isDisc(uri, displayTitle)) {
            discs.inspect(uri, displayTitle);
            return;
        }
        if (!video && !Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            ViewGroup root = findViewById(android.R.id.content);
            returnView = root.getChildCount() > 0 ? root.getChildAt(0) : null;
            returnFocus = getCurrentFocus();
            returnDashboard = onDashboard;
            returnSettings = inSettings;
        }
        sessionTools.retainListForRestart(uri);
        // release() runs before the fields are reset, so the old item's progress is saved under
        // its own url and title.
        release();
        // Bumping page invalidates page-bound background work that was started from the menu being
        // left.
        url=uri; title=displayTitle; video=true; inSettings=false; started=false; finished=false; size=VideoSize.UNKNOWN; page++;
        frame=new FrameLayout(this); frame.setBackgroundColor(0xFF000000); setContentView(frame);
        // activeSurface is an identity token: each listener compares it with its own surface, so
        // callbacks from an earlier player are ignored once a new play() has started.
        SurfaceView surface=new SurfaceView(this); activeSurface=surface; frame.addView(surface,new FrameLayout.LayoutParams(-1,-1,Gravity.CENTER));
        bitmapCaptions=new BitmapCaptions(this); frame.addView(bitmapCaptions,new FrameLayout.LayoutParams(-1,-1));
        sub=new TextView(this); sub.setGravity(Gravity.CENTER); sub.setTextColor(0xFFFFFFFF); sub.setTextSize(23); sub.setShadowLayer(4,2,2,0xFF000000);
        // Text captions sit 78 dp above the bottom; styleCaptions() keeps the view hidden while it
        // has no text.
        FrameLayout.LayoutParams cp=new FrameLayout.LayoutParams(-2,-2,Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM); cp.bottomMargin=dp(78); frame.addView(sub,cp); styleCaptions();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|WindowManager.LayoutParams.FLAG_FULLSCREEN);
        try{
            TorrStream torr=TorrStream.parse(uri);
            DataSource.Factory source;
            // smb addresses read through Share, WebDAV addresses use that library's factory, and
            // everything else goes over HTTP with the stored headers and User-Agent. Torrent
            // streams get a 60 s read timeout. Every source is then wrapped by DiscDataSource.
            if(uri.startsWith("smb://"))source=()->new Share(smbLibrary);
            else if(webDav.owns(uri))source=webDav.factory(uri);
            else{
                DefaultHttpDataSource.Factory h=new DefaultHttpDataSource.Factory()
                        .setUserAgent(RequestHeaders.userAgent(headers)).setDefaultRequestProperties(headers);
                if(torr!=null)h.setReadTimeoutMs(60_000);
                source=new DefaultDataSource.Factory(this,h);
            }
            source=DiscDataSource.factory(this,source);
            player=playPrefs.configure(audio.builder(source)).build(); audio.attach(player); player.setVideoSurfaceView(surface); display.attach(surface); player.setRepeatMode(db.getBoolean("repeat",false)?Player.REPEAT_MODE_ONE:Player.REPEAT_MODE_OFF);
            // Torrent addresses are played through their parsed playbackUrl, while the original
            // uri stays the key for saved position, MIME type and history.
            MediaItem.Builder mediaItem=new MediaItem.Builder().setUri(torr==null?uri:torr.playbackUrl);
            String mime=PlaybackMime.adaptive(db.getString("mime:"+uri,null));
            if(mime!=null)mediaItem.setMimeType(mime);
            // A .vtt name is sent as WebVTT and any other name as SubRip; the default flag makes
            // the track selected at start.
            if(!subtitle.isEmpty()){ String name=name(Uri.parse(subtitle)).toLowerCase(Locale.ROOT); mediaItem.setSubtitleConfigurations(Collections.singletonList(new MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitle)).setMimeType(name.endsWith(".vtt")?MimeTypes.TEXT_VTT:MimeTypes.APPLICATION_SUBRIP).setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build())); }
            player.addListener(new Player.Listener(){
                private boolean warnedVideo;
                @Override public void onTracksChanged(Tracks tracks){
                    if(activeSurface!=surface||player==null)return;
                    // On a Dolby Vision Profile 20 track, playback is stopped and a dialog offers
                    // display settings or back. warnedVideo makes this and the toast below happen
                    // at most once per player.
                    Format p20=PlaybackFailure.unsupportedP20(tracks);
                    if(!warnedVideo&&p20!=null){
                        warnedVideo=true;
                        if(display.dolby!=null)display.dolby.source=p20;
                        display.cancelStartup();
                        player.pause();
                        player.stop();
                        PlaybackException failure=new PlaybackException("P20 decoder unavailable",null,PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED);
                        PlaybackDialogs.builder(Main.this).setTitle("Dolby Vision Profile 20")
                                .setMessage(PlaybackFailure.message(Main.this,failure))
                                .setPositiveButton(l("Настройки","Налаштування","Settings"),(d,w)->display.settings())
                                .setNegativeButton(l("Назад","Назад","Back"),(d,w)->onBackPressed())
                                .show();
                        return;
                    }
                    // Otherwise, if no video group is playable, only a toast names the MIME type
                    // and playback goes on, for example with audio alone.
                    String unsupported=unavailableVideo(tracks);
                    if(!warnedVideo&&!unsupported.isEmpty()){
                        warnedVideo=true;
                        Log.w("TZPlayer","Unsupported video track "+unsupported);
                        say(l("Видеодорожка не поддерживается","Відеодоріжка не підтримується","Unsupported video track")+" · "+unsupported);
                    }
                }
                @Override public void onRenderedFirstFrame(){
                    if(activeSurface==surface)watch.art.onRendered(uri,displayTitle,surface);
                }
                @Override public void onCues(CueGroup cueGroup){ audio.cues(cueGroup); }
                @Override public void onMediaItemTransition(MediaItem mediaItem,int reason){
                    // Only a repeat-one loop of a started, non-live item counts as watched to the
                    // end; transitions of any other kind are ignored.
                    if(activeSurface!=surface||player==null||!started||player.isCurrentMediaItemLive())return;
                    if(reason==Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT&&player.getRepeatMode()==Player.REPEAT_MODE_ONE)
                        watched.completed(uri);
                }
                @Override public void onPlayerError(PlaybackException error){
                    if(activeSurface!=surface)return; display.cancelStartup();
                    Log.w("TZPlayer","Playback failure "+error.getErrorCodeName()+" at "+player.getCurrentPosition());
                    // The Dolby retry and the torrent handler each get a chance to recover first;
                    // only when both decline does the error dialog appear, whose Retry prepares
                    // again.
                    if(display.retryDolby(error))return; if(torrPlayback.failed(error))return;
                    PlaybackDialogs.builder(Main.this).setTitle(l("Ошибка воспроизведения","Помилка відтворення","Playback error"))
                            .setMessage(PlaybackFailure.message(Main.this,error))
                            .setPositiveButton(l("Повторить","Повторити","Retry"),(d,w)->display.prepare())
                            .setNegativeButton(l("Назад","Назад","Back"),(d,w)->onBackPressed()).show(); }
                @Override public void onPlaybackStateChanged(int state){
                    if(activeSurface!=surface||player==null)return;
                    Log.i("TZPlayer","Playback state="+state+" position="+player.getCurrentPosition());
                    // Runs on every entry into READY, including after rebuffering, so the history
                    // entry and its timestamp are refreshed each time.
                    if(state==Player.STATE_READY){started=true;display.onFormat();add("history",url,title);db.edit().putLong("ts:"+url,System.currentTimeMillis()).apply();}
                    // Counts completion only if playback had started and is not live. It removes
                    // the saved position so the next open starts at 0, reports position 0 as
                    // completed, and marks it finished locally when no caller progress target
                    // exists.
                    if(state==Player.STATE_ENDED){if(started&&!player.isCurrentMediaItemLive())watched.completed(uri);finished=true;db.edit().remove("pos:"+url).apply();reportResult(0,player.getDuration(),true);if(progressTarget==null)watch.finished(url);}
                }
                @Override public void onVideoSizeChanged(VideoSize videoSize){
                    size=videoSize;
                    // Posted so the frame has been measured before the surface is sized.
                    surface.post(Main.this::layoutVideo);
                }
            });
            // The start position is initialPosition when given, otherwise the stored "pos:" value,
            // otherwise 0. initialPosition is reset right away so the next play() does not reuse
            // it.
            long saved=initialPosition >= 0 ? initialPosition : db.getLong("pos:"+uri,0); initialPosition=-1; player.setMediaItem(mediaItem.build(),saved); torrPlayback.attach(torr,saved,headers); sessionTools.attach();
            Log.i("TZPlayer","Open at position="+saved);
            display.prepare();transport.attach(source);discMenu.attached();
        }catch(Exception e){error(e);}
    }
    /**
     * Returns "" when there is no video group or when any video group is selected or supported,
     * even if an earlier group set fallback. Otherwise it returns the MIME type of the first track
     * of the first non-empty unsupported group, or "video" when that type is null.
     */
    static String unavailableVideo(Tracks tracks){
        String fallback="";
        for(Tracks.Group group:tracks.getGroups()){
            if(group.getType()!=C.TRACK_TYPE_VIDEO)continue;
            if(group.isSelected()||group.isSupported())return "";
            if(fallback.isEmpty()&&group.length>0){
                String mime=group.getTrackFormat(0).sampleMimeType;
                fallback=mime==null?"video":mime;
            }
        }
        return fallback;
    }
    void layoutVideo(){
        if(activeSurface==null||size.width<1||size.height<1||frame==null)return;
        int available=frame.getWidth(),height=frame.getHeight();if(available<1||height<1)return;
        // Display aspect uses the pixel ratio: 1440x1080 with a pixel ratio of 4/3 gives
        // 1920/1080, about 1.78. Mode 3 forces 16:9, mode 4 forces 4:3, and other modes keep the
        // source ratio.
        float source=size.width*size.pixelWidthHeightRatio/size.height;
        int mode=db.getInt("aspect",0);
        float target=mode==4?4f/3f:mode==3?16f/9f:source;
        PictureSizing.Surface picture=PictureSizing.surface(available,height,target,mode,
                db.getInt("zoomPercent",100));
        activeSurface.setLayoutParams(new FrameLayout.LayoutParams(picture.width,picture.height,Gravity.CENTER));
        activeSurface.setScaleX(picture.scale);activeSurface.setScaleY(picture.scale);
        // The bitmap caption view gets the same size and scale as the picture so image subtitles
        // stay aligned with the video.
        if(bitmapCaptions!=null){
            bitmapCaptions.setLayoutParams(new FrameLayout.LayoutParams(
                    picture.width,picture.height,Gravity.CENTER));
            bitmapCaptions.setScaleX(picture.scale);bitmapCaptions.setScaleY(picture.scale);
        }
    }
    void saveProgress(){
        // ResumePolicy decides from the started flag, seekability, live status, position and
        // duration whether the position is worth keeping; after the end nothing is written.
        if(player==null||finished||!ResumePolicy.canContinue(started,player.isCurrentMediaItemSeekable(),
                player.isCurrentMediaItemLive(),player.getCurrentPosition(),player.getDuration()))return;
        long value = player.getCurrentPosition();
        long duration = player.getDuration();
        long time = System.currentTimeMillis();
        // Stores position, duration and time under the url, reports progress as not completed, and
        // publishes to ContinueWatching only when no caller progress target exists.
        db.edit().putLong("pos:" + url, value).putLong("dur:" + url, duration).putLong("ts:" + url, time).apply();reportResult(value,duration,false);if(progressTarget==null)watch.publish(url, title, true, value, duration, time);
    }
    /**
     * Progress is saved while the player still exists, before it is released. The keep-on and
     * fullscreen flags are cleared even when no player was active.
     */
    void release(){discMenu.detach();if(playbackMenu!=null)playbackMenu.dismiss();torrPlayback.detach();transport.detach();sessionTools.detach();if(player!=null){saveProgress();if(audio!=null)audio.release();display.reset();player.release();player=null;}activeSurface=null;getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|WindowManager.LayoutParams.FLAG_FULLSCREEN);} 
    /**
     * The dialog closes as soon as an entry is picked, after the action runs.
     */
    void choice(String title,String[] names,int selected,IntConsumer action){PlaybackDialogs.builder(this).setTitle(title).setSingleChoiceItems(names,selected,(d,w)->{action.accept(w);d.dismiss();}).setNegativeButton(android.R.string.cancel,null).show();} 
    void styleCaptions(){
        if(sub==null)return;
        // An empty caption view is hidden and keeps its old style until text arrives.
        if(sub.length()==0){sub.setVisibility(View.GONE);return;}
        // subSize is an index into the size table, so 1, the default, gives 23 sp and 3 gives 38
        // sp.
        sub.setTextSize(new int[]{17,23,30,38}[db.getInt("subSize",1)]);
        sub.setTextColor(db.getBoolean("yellow",false)?0xFFFFE69A:0xFFFFFFFF);
        sub.setBackgroundColor(db.getBoolean("captionBg",false)?0x99000000:0);
        sub.setVisibility(View.VISIBLE);
    }
    /**
     * Size stores its index in subSize. Color and background store a boolean that is true when the
     * second entry, yellow or dark, is picked.
     */
    void captionSettings(){String[] rows={l("Размер","Розмір","Size"),l("Цвет","Колір","Color"),l("Фон","Тло","Background")};PlaybackDialogs.builder(this).setTitle(l("Субтитры","Субтитри","Subtitles")).setItems(rows,(d,w)->{if(w==0)choice(rows[w],new String[]{"17 sp","23 sp","30 sp","38 sp"},db.getInt("subSize",1),i->{db.edit().putInt("subSize",i).apply();styleCaptions();});else{String key=w==1?"yellow":"captionBg";choice(rows[w],w==1?new String[]{l("Белый","Білий","White"),l("Жёлтый","Жовтий","Yellow")}:new String[]{l("Прозрачный","Прозорий","Transparent"),l("Тёмный","Темний","Dark")},db.getBoolean(key,false)?1:0,i->{db.edit().putBoolean(key,i==1).apply();styleCaptions();});}}).show();} 
    /**
     * The saved aspect index is clamped to 0..4 only for the label. Reset writes aspect 0 and zoom
     * 100 and relays the picture at once.
     */
    void aspectSettings(){String title=l("Формат кадра","Формат кадру","Picture size");String[] rows={l("Вписать","Вмістити","Fit"),l("Заполнить","Заповнити","Crop to fill"),l("Растянуть","Розтягнути","Stretch"),"16:9","4:3"};String[] values={title+" · "+rows[Math.max(0,Math.min(rows.length-1,db.getInt("aspect",0)))],l("Приближение","Наближення","Zoom")+" · "+db.getInt("zoomPercent",100)+" %",l("Сбросить масштаб","Скинути масштаб","Reset picture size")};PlaybackDialogs.builder(this).setTitle(title).setItems(values,(d,w)->{if(w==0)choice(title,rows,db.getInt("aspect",0),i->{db.edit().putInt("aspect",i).apply();layoutVideo();});if(w==1)zoomSettings();if(w==2){db.edit().putInt("aspect",0).putInt("zoomPercent",100).apply();layoutVideo();}}).show();}

    private void zoomSettings(){
        LinearLayout row=new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(24),dp(12),dp(24),dp(12));
        TextView value=new TextView(this);
        value.setTextColor(0xFFFFFFFF);
        value.setTextSize(18);
        row.addView(value);
        SeekBar zoom=new SeekBar(this);
        // 100..200 % in steps of 5 %
        zoom.setMax(20);
        zoom.setKeyProgressIncrement(1);
        // The stored zoom is clamped to 100..200, and each bar step is 5 %. 135 gives (135-100)/5
        // = 7, and a stored 137 also shows step 7 while its label still reads 137 %.
        int saved=Math.max(100,Math.min(200,db.getInt("zoomPercent",100)));
        zoom.setProgress((saved-100)/5);
        value.setText(saved+" %");
        zoom.setContentDescription(l("Приближение","Наближення","Zoom"));
        row.addView(zoom,new LinearLayout.LayoutParams(-1,dp(48)));
        TextView hint=new TextView(this);
        hint.setText(l("Увеличивает изображение с обрезкой краёв. Подходит и для чёрных полос внутри кадра.",
                "Збільшує зображення з обрізанням країв. Підходить і для чорних смуг усередині кадру.",
                "Enlarges the picture and crops its edges, including black bars encoded into the image."));
        row.addView(hint);
        zoom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            public void onProgressChanged(SeekBar view,int progress,boolean user){
                // Only user changes are applied; the app's own setProgress is ignored. Step 7
                // gives 7*5+100 = 135 %, which is saved and applied at once, so OK only closes the
                // dialog.
                if(!user)return;
                int percent=progress*5+100;
                value.setText(percent+" %");
                db.edit().putInt("zoomPercent",percent).apply();
                layoutVideo();
            }
            public void onStartTrackingTouch(SeekBar view){}
            public void onStopTrackingTouch(SeekBar view){}
        });
        PlaybackDialogs.builder(this).setTitle(l("Приближение","Наближення","Zoom"))
                .setView(row).setPositiveButton(android.R.string.ok,null)
                .setNeutralButton("100 %",(dialog,which)->{
                    // Neutral resets zoom to 100 % and relays the picture; the bar is not moved
                    // because the dialog closes.
                    db.edit().putInt("zoomPercent",100).apply();
                    layoutVideo();
                }).show();
        zoom.requestFocus();
    }

    /**
     * seekIndex 0..3 stands for 5, 10, 30 or 60 s. A repeat change also updates the live player,
     * since play() reads the preference only when it builds a player.
     */
    void transportSettings(){String s=l(" с"," с"," s");String[] rows={l("Шаг перемотки","Крок перемотування","Seek interval"),l("Повтор фильма","Повтор фільму","Repeat movie"),l("Следующая серия автоматически","Наступна серія автоматично","Play next automatically")+" · "+(db.getBoolean("playback.autoNext",true)?l("Вкл.","Увімк.","On"):l("Выкл.","Вимк.","Off")),l("Подтверждение перемотки","Підтвердження перемотування","Confirm seek")};PlaybackDialogs.builder(this).setItems(rows,(d,w)->{if(w==0)choice(rows[w],new String[]{"5"+s,"10"+s,"30"+s,"60"+s},db.getInt("seekIndex",1),i->db.edit().putInt("seekIndex",i).apply());if(w==1)choice(rows[w],new String[]{l("Выкл.","Вимк.","Off"),l("Вкл.","Увімк.","On")},db.getBoolean("repeat",false)?1:0,i->{db.edit().putBoolean("repeat",i==1).apply();if(player!=null)player.setRepeatMode(i==1?Player.REPEAT_MODE_ONE:Player.REPEAT_MODE_OFF);});if(w==2)sessionTools.autoNextSettings();if(w==3)transport.confirmationSettings();}).show();}
    /**
     * Refuses a second copy while one is showing. The click handler dispatches on position in
     * values, so adding or moving an entry needs the matching index check changed too. Dimming is
     * cleared so the video stays visible behind the menu.
     */
    void menu(){if(isFinishing())return;if(playbackMenu!=null&&playbackMenu.isShowing())return;String[] values={l("Пауза / продолжить","Пауза / продовжити","Pause / resume"),l("Аудиодорожка","Аудіодоріжка","Audio track"),l("Субтитры","Субтитри","Subtitles"),"SRT / WebVTT",l("Смотреть позже","Переглянути пізніше","Watch later"),l("Сторонний плеер","Сторонній плеєр","External player"),"DLNA · LAN",l("Информация о файле","Інформація про файл","File information"),l("Экран и AFR","Екран та AFR","Display and AFR"),display.hdrTitle(),l("Звук и скорость","Звук і швидкість","Audio and speed"),l("Формат кадра","Формат кадру","Picture size"),l("Оформление субтитров","Оформлення субтитрів","Subtitle style"),l("Перемотка и повтор","Перемотування й повтор","Seek and repeat"),l("Закладки и плейлисты","Закладки й списки","Bookmarks and playlists"),getString(R.string.diag_title),playPrefs.title(),PlaybackDialogs.title(this),sessionTools.queueTitle(),TitleLogoSettings.title(this),"Blu-ray · ISO / BDMV"};
        playbackMenu=PlaybackDialogs.builder(this).setTitle(title).setItems(values,(d,w)->{if(w==0&&player!=null){if(player.isPlaying())player.pause();else player.play();}if(w==1||w==2)tracks(w==1?C.TRACK_TYPE_AUDIO:C.TRACK_TYPE_TEXT);if(w==3)pick(3);if(w==4)later(url,title);if(w==5)external();if(w==6)remote();if(w==7)display.showInfo();if(w==8)display.settings();if(w==9)display.chooseHdr();if(w==10)audio.settings();if(w==11)aspectSettings();if(w==12)captionSettings();if(w==13)transportSettings();if(w==14)sessionTools.show();if(w==15)diag();if(w==16)playPrefs.open();if(w==17)PlaybackDialogs.settings(this);if(w==18)sessionTools.showQueue();if(w==19)TitleLogoSettings.open(this);if(w==20)discs.controls();}).create();playbackMenu.setOnDismissListener(dialog->playbackMenu=null); Window window=playbackMenu.getWindow();if(window!=null)window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);playbackMenu.show();}

    /**
     * Entry 0 is Off for subtitles and Auto for other types, with a null override. Only supported
     * tracks are listed, and the check mark shows the current selection.
     */
    void tracks(int type){
        if(player==null)return;
        List<String>names=new ArrayList<>();List<TrackSelectionOverride>overrides=new ArrayList<>();
        names.add(type==C.TRACK_TYPE_TEXT?l("Выкл.","Вимк.","Off"):l("Авто","Авто","Auto"));overrides.add(null);
        for(Tracks.Group g:player.getCurrentTracks().getGroups())if(g.getType()==type)for(int i=0;i<g.length;i++)if(g.isTrackSupported(i)){Format f=g.getTrackFormat(i);names.add((g.isTrackSelected(i)?"✓ ":"")+audio.trackName(f,names.size())+" · "+f.sampleMimeType+(f.channelCount>0?" · "+f.channelCount+l(" кан.",  " кан.", " ch"):""));overrides.add(new TrackSelectionOverride(g.getMediaTrackGroup(),i));}
        // A pick clears earlier overrides of this type. For subtitles entry 0 disables the type;
        // for other types entry 0 just returns to automatic choice. Higher entries set the chosen
        // track as the override.
        PlaybackDialogs.builder(this).setItems(names.toArray(new String[0]),(d,w)->{if(player==null)return;TrackSelectionParameters.Builder b=player.getTrackSelectionParameters().buildUpon().clearOverridesOfType(type).setTrackTypeDisabled(type,w==0&&type==C.TRACK_TYPE_TEXT);if(w>0)b.setOverrideForType(overrides.get(w));player.setTrackSelectionParameters(b.build());}).show();
    }

    /**
     * Adds to the watch-later list and publishes using any stored position and duration; the toast
     * shows whether publishing succeeded or the item was saved only in the player.
     */
    void later(String v,String name){add("later",v,name);long pos=db.getLong("pos:"+v,0);say(watch.publish(v,name,pos>0,pos,db.getLong("dur:"+v,0),System.currentTimeMillis())?l("Сохранено","Збережено","Saved"):l("Сохранено в плеере","Збережено в плеєрі","Saved in player"));} 

    void external(){
        // Items needing source headers or private WebDAV access are not handed out, since another
        // app would not receive them.
        if(webDav.privateItem(url)||!headers.isEmpty()){say(l("Для этой ссылки нужны заголовки источника","Для цього посилання потрібні заголовки джерела","Source headers required"));return;}
        // Bundled android.resource addresses are replaced with a content URI, and every target
        // gets a read grant.
        Intent base=new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url.startsWith("android.resource:")?"content://info.syvolix.player.sample/test.mp4":url),"video/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Lists handlers other than this app and framework stub packages, each as an explicit
        // intent that carries the title.
        List<Intent>receivers=new ArrayList<>();List<String>names=new ArrayList<>();for(ResolveInfo resolve:getPackageManager().queryIntentActivities(base,0)){String pkg=resolve.activityInfo.packageName;if(!pkg.equals(getPackageName())&&!pkg.contains("frameworkpackagestubs")){receivers.add(new Intent(base).setClassName(pkg,resolve.activityInfo.name).putExtra("title",title));names.add(resolve.loadLabel(getPackageManager()).toString());}}
        // Local playback pauses only after the other player started without throwing.
        if(receivers.isEmpty())say(l("Не найден внешний плеер","Зовнішній плеєр не знайдено","No external player found"));else PlaybackDialogs.builder(this).setItems(names.toArray(new String[0]),(d,w)->{try{startActivity(receivers.get(w));if(player!=null)player.pause();}catch(Exception e){error(e);}}).show();
    }

    /**
     * Without a stored renderer, setup opens instead. Only public http or https addresses without
     * headers are sent. The send runs on io, and local playback is paused only if the same url is
     * still playing.
     */
    void remote(){String renderer=db.getString("renderer","");if(renderer.isEmpty()){remoteSetup();return;}boolean privateSource=webDav.privateItem(url)||!headers.isEmpty();if(privateSource||!web(url)){say(l("Нужен общедоступный сетевой URL","Потрібна доступна мережева адреса","A reachable media URL is required"));return;}String target=url;io.submit(()->{try{Renderer.send(renderer,target);runOnUiThread(()->{if(player!=null&&target.equals(url))player.pause();say(l("Воспроизведение по DLNA","Відтворення через DLNA","Playing via DLNA"));});}catch(Exception e){error(e);}});}

    void diag() {
        diagnostics.show();
    }

    /**
     * Order matters: the disc menu first, then transport media and confirm keys, then DPAD_DOWN to
     * the timeline, then seek keys, then UP or MENU to open the menu unless UP just left the
     * timeline. In video these keys are consumed on both down and up, so views never see them.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event){int key=event.getKeyCode();if(discMenu.key(event))return true;if(video&&player!=null&&(transport.mediaKey(event)||transport.confirmKey(event)))return true;if(video&&player!=null&&key==KeyEvent.KEYCODE_DPAD_DOWN){if(event.getAction()==KeyEvent.ACTION_DOWN&&event.getRepeatCount()==0)transport.focusTimeline();return true;}if(video&&player!=null&&transport.handlesSeekKey(key)){if(event.getAction()==KeyEvent.ACTION_DOWN)transport.seekStep(key);return true;}if(video&&player!=null&&(key==KeyEvent.KEYCODE_DPAD_UP||key==KeyEvent.KEYCODE_MENU)){if(event.getAction()==KeyEvent.ACTION_DOWN&&event.getRepeatCount()==0&&!(key==KeyEvent.KEYCODE_DPAD_UP&&transport.returnFromTimeline())){transport.cancelPreview();menu();}return true;}return super.dispatchKeyEvent(event);}
    /**
     * Reached only for keys that dispatchKeyEvent() passed on. Transport gets the first try, then
     * INFO shows file details and PLAY_PAUSE toggles playback.
     */
    @Override public boolean onKeyDown(int key,KeyEvent event){if(video&&player!=null){if(transport.key(key))return true;if(key==KeyEvent.KEYCODE_INFO){transport.cancelPreview();display.showInfo();return true;}if(key==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE){if(player.isPlaying())player.pause();else player.play();return true;}}
        return super.onKeyDown(key,event);}

    /**
     * "settingsOpen" is read back in onCreate() to reopen settings after recreation.
     */
    @Override protected void onSaveInstanceState(Bundle s){super.onSaveInstanceState(s);library.savePending(s);s.putBoolean("settingsOpen",inSettings);diagnostics.saveState(s);}
    /**
     * Helpers are told the activity is in the foreground, and the display resumes after a suspend
     * in onStop().
     */
    @Override protected void onStart(){super.onStart();discMenu.foreground(true);transport.foreground(true);sessionTools.foreground(true);launchCheck.onStart();torrPlayback.foreground(true);display.resume();}
    @Override protected void onResume() {
        super.onResume();
        // Watched marks are refreshed only on menu screens; during video they refresh when back
        // leaves playback.
        if (!video)
            watched.refresh();
    }
    @Override public void onWindowFocusChanged(boolean focused){super.onWindowFocusChanged(focused);if(focused)launchCheck.onFocus();else transport.cancelPreview();}
    /**
     * Pauses and saves progress before the display is suspended, so the stored position matches
     * where the picture stopped.
     */
    @Override protected void onStop(){homePremium.cancelPending();discMenu.foreground(false);transport.foreground(false);sessionTools.foreground(false);torrPlayback.foreground(false);if(player!=null){transport.cancelPreview();player.pause();saveProgress();display.suspend();}super.onStop();}
    /**
     * In video, back first closes a seek preview. It then releases playback and either finishes
     * for intent launches or restores the saved screen and focus, falling back to home; afterVideo
     * runs once. Outside video it stops the disc menu, then goes to the folder parent, then home,
     * and leaves the app only from the dashboard.
     */
    @Override public void onBackPressed(){if(video){if(transport.cancelPreview())return;discMenu.stop();sessionTools.forgetBrowse();release();video=false;frame=null;sub=null;if(Intent.ACTION_VIEW.equals(getIntent().getAction())){finish();return;}if(returnView!=null){setContentView(returnView);onDashboard=returnDashboard;inSettings=returnSettings;View focus=returnFocus;returnFocus=null;returnView=null;if(focus!=null)focus.post(focus::requestFocus);}else home();Runnable back=afterVideo;afterVideo=null;if(back!=null)back.run();watched.refresh();}else if(discMenu.active()){discMenu.stop();home();}else if(folderBack!=null)folderBack.run();else if(!onDashboard)home();else super.onBackPressed();}
    /**
     * Releases the player, saving progress, before io is shut down; shutdownNow interrupts any
     * scan or send still running.
     */
    @Override protected void onDestroy(){homePremium.destroy();discMenu.destroy();release();sessionTools.destroy();io.shutdownNow();super.onDestroy();}

    /**
     * Callback for input(); receives the trimmed text.
     */
    interface Accept{void run(String v);}
}
