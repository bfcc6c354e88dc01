/*
 * Shows one song, passed in the launching intent as a serialized "SongBook" extra, in a WebView,
 * and can play its audio. onCreate wires every button to one clickListener, then a worker thread
 * picks the content: a cached sheet image, lyrics built from an XML file, or a song page loaded by
 * HymnBook. WebView loads are posted back through handler to the main thread. Playback runs
 * through togglePlayMusic, with this activity as the MediaPlayer's prepared and completion
 * listener, and a PhoneCallListener pauses and resumes it around calls. Favorites are kept in a
 * private file of "~"-separated lines that loadFavorites reads and saveFavorites rewrites whole;
 * the last add or remove goes back to the caller as the result action.
 */
package com.allero.brinetix.sheetstunes;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.adcolony.sdk.AdColonyAdView;
import com.adcolony.sdk.AdColonyAdViewListener;
import com.adcolony.sdk.AdColonyZone;

import app.download.AppUtils;
import app.download.WaveformView;
import app.brinetix.Hymn;
import app.brinetix.HymnBook;
import com.allero.brinetix.sheetstunes.ads.AdColonyHelper;
import com.allero.brinetix.sheetstunes.ads.SheetDownloader;
import com.allero.brinetix.sheetstunes.ads.SongData;
import com.allero.brinetix.sheetstunes.ads.SongXmlParser;
import com.allero.brinetix.sheetstunes.ads.StreamTextReplacer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own MediaPlayer listener, so togglePlayMusic registers `this` for both the
 * prepared and the completion callbacks.
 */
public class MusicSheetViewerActivity extends Activity implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

	WebView webView;
	/**
	 * Deserialized from the intent extras in onCreate; nearly every method reads it without a null
	 * check, so it must be set before the layout is filled.
	 */
	Hymn songBook;
	ImageButton homeButton;
	TextView titleView;
	ImageButton favButton;
    /**
     * File name taken from a string resource and opened with openFileInput/openFileOutput, so the
     * list lives in the app's private storage.
     */
    String favoritesFile;
    /**
     * Null until loadFavorites first runs; onBackPressed clears it, but the list object stays.
     */
    ArrayList<Hymn> favorites;
    MediaPlayer mediaPlayer;
    /**
     * Created on the main thread in onCreate, so runnables posted from worker threads run where
     * the WebView and other views may be touched.
     */
    Handler handler;
    final String mimeType = "text/html";
    final String encoding = "utf-8";
    /**
     * Mirrors the favorite button's icon; each click flips it before the add or remove branch is
     * chosen.
     */
    boolean isFavorite = false;
    /**
     * Empty until a favorite actually changes, then "add" or "remove" from the latest change;
     * onBackPressed returns it as the result intent's action.
     */
    String favAction = "";
    /**
     * Set as soon as a start is requested, before preparation ends, so a second tap while
     * preparing takes the stop branch of togglePlayMusic.
     */
    boolean isPlaying = false;
    /**
     * Set only by pausePlayer and cleared on resume or stop, so the idle call state resumes only
     * playback that a call interrupted.
     */
    boolean pausedForCall = false;
    /**
     * Holds `this` for the anonymous runnables and listeners below, where `this` would mean the
     * inner object.
     */
    Activity activity = null;
	
    Visualizer visualizer = null;
    WaveformView visualizerView = null;
    /**
     * Read once in onCreate; onDestroy tests the same flag, so a wake lock is released only when
     * onCreate acquired one.
     */
    boolean preventSleep = false;
    
	/**
	 * Created only for songs that have a url; onDestroy unregisters it with LISTEN_NONE.
	 */
	PhoneCallListener phoneListener = null;
    TelephonyManager telephonyManager = null;
    /**
     * Position in milliseconds; 0 tells onPrepared to look up a saved position, and any other
     * value is seeked to directly.
     */
    int playPosition = 0;
    
    /**
     * The same id is used by notify in showPlayingNotification and by cancel in onCreate, so
     * relaunching from the notification removes it.
     */
    final int NOTIFICATION_ID = 1254375649;
    /**
     * Set by onBackPressed so that losing window focus while leaving does not post the playing
     * notification.
     */
    boolean isExiting = false;
    ImageView logoView = null;
    ImageButton playButton = null;
    /**
     * Static, so once onCreate replaces it the replacement holds for every later instance in the
     * same process.
     */
    private static String playStoreUrl = "https://play.google.com/store/apps/details?id=com.allero.brinetix.sheetstunes";
    
   static final Uri appLinkUri = Uri
     .parse("android-app://com.allero.brinetix.sheetstunes/http/www.hymnsapp.example/sheetstunes");
   static final Uri websiteUri = Uri.parse("http://www.hymnsapp.example/sheetstunes/");
    
    
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)  {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.musicsheetlayout);
		
		handler = new Handler(); 
		activity = this;
		
		// Built before setupAdsBanner runs at the end of onCreate, which needs it through
		// setupAds.
		adManager = new AdColonyHelper(this);

		
		webView = findViewById(R.id.songviewerWebView1);

		try{
	        String activated = this.getIntent().getAction();
	        // Only the intent built in showPlayingNotification carries this action, so a match
	        // means the user tapped the playing notification.
	        if(activated != null && activated.contentEquals("bySongViewerPlayer")){
	        	
	        	//Clear the notification bar
	        	NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	        	nm.cancel(NOTIFICATION_ID);
	        	Log.d("SongViewerActivity", "Activated by service clearing notification bar.");
	        }
        }catch(Exception ex){
        	Log.d("PlayChapter-OnCreate", "exception: " + ex.toString());
        }
		
		//On Amazon builds link to the Amazon store instead of Google Play.
		if(SheetDownloader.forceRedownload){
			// SheetDownloader.forceRedownload switches the link that shareApp puts in the shared
			// text to the other store's address.
			playStoreUrl = "http://www.amazon.com/gp/mas/dl/android?p=com.allero.brinetix.sheetstunes&showAll=1";
		}
		
		Intent intent = getIntent();
 
		homeButton = findViewById(R.id.songviewerHomeBut);

		Bundle b = intent.getExtras();
		// The extras are assumed present; songBook is set only when the key exists, and the title
		// line below dereferences it.
		if(b.containsKey("SongBook")){
			this.songBook = (Hymn)intent.getExtras().getSerializable("SongBook");
		}
		
		favoritesFile = getResources().getString(R.string.favorityFile);
		titleView = findViewById(R.id.SongViewer_SongTitle);
		titleView.setText(songBook.title + " - " + songBook.artist);


		favButton = findViewById(R.id.SongViewer_imgButAddToFav);
		favButton.setOnClickListener(this.clickListener);

		//add an imagebutton click listener for share App
		findViewById(R.id.songviewer_shareBut).setOnClickListener(this.clickListener);
		
		// Must run before the preventSleep test further down, which reads the field it sets.
		readPreventSleepSetting();
		// Loaded before containsFavorite, which returns false while favorites is still null.
		loadFavorites();      
		webView.getSettings().setBuiltInZoomControls(true);
		if (containsFavorite(songBook)) {
			favButton.setImageResource(R.drawable.favselectedbw);
			isFavorite = true;
		}

		homeButton.setOnClickListener(this.clickListener);
		
		ImageButton btnEmailSend = findViewById(R.id.songViewer_SendEmailBut);
		btnEmailSend.setOnClickListener(clickListener);

		//gets the music, so it can play if user clicks it.
		playButton = findViewById(R.id.imgPlayMusic);
		
		// A url of three characters or more counts as playable audio; the same length test appears
		// in togglePlayMusic and in the saved-position code.
		if(songBook.url != null && songBook.url.length() > 2){
			playButton.setOnClickListener(this.clickListener);
			playButton.setImageResource(R.drawable.playbutton); 
		}else{
			playButton.setVisibility(View.GONE);
		}
        
        //Prevent Sleep if option is true from settings
        if(preventSleep){
        	try{
        	AppUtils.acquireWakeLock(this);
        	}catch(Exception ex){
        		ex.printStackTrace();
        	}
        }
        
        //Change the WebView cache mode if the clear cache option is set in settings
        if(shouldClearCache()){
        	try{
        		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); 
        	}catch(Exception ex){
        		Log.d("OnCreate()", "exception: " + ex.getMessage());
        	}
        }

        // The sheet download and the asset or network reads block, so they run here; every WebView
        // call is posted back through handler.
        Thread thread = new Thread(new Runnable(){

			@Override
			public void run() {
				// With no sheet address pageLoader runs on this worker thread, and it posts its
				// own WebView work.
				if(songBook == null || songBook.rating == null) {
					Log.d("loadPDFImageAsync", "no sheet image, loading the lyrics or song page");
					pageLoader.run();
				}else {
		        	
		        	final String sheetURL = songBook.rating;
		        	String cacheFileName = null;
		        	if(sheetURL.startsWith("http")) {
		        		int pos = sheetURL.lastIndexOf("/");
		        		cacheFileName = sheetURL.substring(pos + 1);
		        	}
		        	// Only an http link can be downloaded; any other shows the song as without a sheet.
		        	if(cacheFileName == null) {
		        		pageLoader.run();
		        		return;
		        	}
		        	
		        	final File cacheFile = new File(activity.getCacheDir(), cacheFileName);
		        	
		        	// A cached file is reused without downloading again; the clear-cache setting
		        	// changes only the WebView cache mode, not this file.
		        	if(!cacheFile.exists()) {
		        		//cache the file from the sheetURL
			        	try(InputStream stream = AppUtils.openStream(sheetURL);
			        			OutputStream out = new FileOutputStream(cacheFile)){
							AppUtils.copyStream(stream, out);
							out.flush();
			        		
			        	}catch(Exception ex){
			        		Log.d("getPDGImageThread", "Exception: " + ex.getLocalizedMessage());
			        		// A download cut short is not kept, so the next open fetches it again.
			        		cacheFile.delete();
			        	}
		        	}
		    		
		    		// The download deletes the file when it fails, so in that case nothing is
		    		// posted and the WebView keeps whatever it shows.
		    		if(cacheFile.exists()) {
		    			handler.post(new Runnable(){

							@Override
							public void run() {
								// The template is read through readAssetText; its "_image_"
								// placeholder is replaced with the cached file's absolute path.
								String fxStr = readAssetText("sheetwebfit.html");
					    		
					    		String file = cacheFile.getAbsolutePath();
					    		Log.d("loadSongPage", "Found sheetweb.html");
					    		Log.d("loadSongPage", "pdf image file path: " + file);
					    		int pos = cacheFile.getAbsolutePath().lastIndexOf("/");
					    		// The base URL is the folder that holds the cached image, taken as
					    		// everything before the last slash of its path.
					    		String prefixPath = cacheFile.getAbsolutePath().substring(0, pos);
					    		Log.d("loadSongPage", "prefixPath: " + prefixPath);
					    		
					    		fxStr = fxStr.replace("_image_", cacheFile.getAbsolutePath());
					    		webView.loadDataWithBaseURL(prefixPath, fxStr, mimeType, encoding, "");
			    			
							}
		    			});
		    		}
				}
        		
			}
        		
        });
        thread.start();
       
		//Create the phone call listener so music can be paused when call comes in.
        if(songBook != null && songBook.url != null){
	        try{
				phoneListener = new PhoneCallListener();
				telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
				telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		    }catch(Exception e){
		       	Log.d("telephony", "Exception: " + e.toString());
		    }
    	}
        
        try {
	        // A failure while setting up ads is logged and does not stop the song from showing.
	        setupAdsBanner();
        }catch(Exception ex) {
	        	Log.d("Calling AutoCheckUpdateRunnable", ex.toString());
	        }
	   }


	
	/**
	 * Defaults to false, so the WebView cache stays on until the setting is turned on.
	 */
	private boolean shouldClearCache() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		return preferences.getBoolean("alwaysclearsongcache",false);
	}

	private void readPreventSleepSetting() {
		
		SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(this);
        preventSleep = prefs.getBoolean("preventsleep", false);

	}//End readPreventSleepSetting
	
	/**
	 * A name starting with "http" is fetched through AppUtils.openStream; any other name is opened
	 * as an asset. On IOException it returns null, and callers treat null as not found.
	 */
	private InputStream openSongStream(String fileName) {
		InputStream stream = null;
		if(fileName.startsWith("http")) {
    		try {
				stream = AppUtils.openStream(fileName);
			} catch (IOException ex) {
				Log.d("getInputStream", "Error getting xml file: " + fileName);
				ex.printStackTrace();
			}
    	}else {
    		try {
				stream = this.getAssets().open(fileName);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
    	}
		
		return stream;
	}//End openSongStream
	
	
	/**
	 * Returns the error paragraph when the file cannot be opened, null when the byte conversion or
	 * the parse gives nothing or the first song has no verses, and otherwise a centered title
	 * followed by numbered verses.
	 */
	private String readSongFromXml(String fileName){
		Log.d("getSongFromXml", "fileName: " + fileName);
		String songTxt = null;
		
		try{
			

	    	InputStream stream = openSongStream(fileName);
			
			StringBuilder errSB = new StringBuilder();
	    	errSB.append("<p><b>");
	    	errSB.append(songBook.artist); 
	    	errSB.append(" </b> cannot be found, please notify Support@hymnsapp.example<br>");
	    	errSB.append("we appologize for this incovenience, we will address it immediately.</p>");

			if(stream == null){
				//inputStream returns null if file cannot be found.
				songTxt = errSB.toString();
				return songTxt;
			}

			StreamTextReplacer textReplacer = new StreamTextReplacer();
			
			//Read the byte array, replacing the <br/> line breaks by ~n 
			byte[] b = textReplacer.readAndReplace(stream, "<br/>", "~n");


            if(b == null) {
                Log.d("getSongFromXml", "b[] is null from getConvertedBytes(...)");
                return songTxt;
            }

			ByteArrayInputStream bis = new ByteArrayInputStream(b);
			
			List<SongData> sList = new SongXmlParser(bis).parseSongs();
	        
	        bis.close();

	        if(sList != null && sList.size() > 0) {

	        	Log.d("testActionXml", "List Song size: " + sList.size());
	        	
	        	//get first element only
	        	SongData songData = sList.get(0);

	        	StringBuffer sb = new StringBuffer();
	        	sb.append("<div align=\"center\">");
	        	sb.append("<p><b>"); sb.append(songData.getTitle());
	        	sb.append("</b></p>");
	        	
	        	ArrayList<String> verses = songData.getVerses();
	        	if(verses.size() > 0) {

	        		for (int i = 0 ; i < verses.size() ; i++) {
	        			String str = verses.get(i);
	        			if (str.indexOf("~n") > -1) {
	        				str = str.replaceAll("~n", "<br/>");
	        			}
	        			
	        			// The Unicode replacement character U+FFFD is shown as an apostrophe.
	        			if (str.indexOf("\ufffd") > -1) {
	        				str = str.replaceAll("\ufffd", "'");
	        			}

	        			// Verses are numbered from 1: the second verse is written as
	        			// "<p><b>2</b><br/>" followed by its text.
	        			sb.append("<p><b>" + (i + 1) + "</b><br/>");
						sb.append(str);
						sb.append("</p>");
	        		}
		        	sb.append("</div>");
		        	songTxt = sb.toString();
	        	}
	        }

		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return songTxt;
	}//end  getSongFromXml
	

    /**
     * The tap intent carries the "bySongViewerPlayer" action and the current song, so tapping
     * reopens this screen for the same song and onCreate cancels the notification.
     */
    private void showPlayingNotification() {
    	NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
 	    Intent notificationIntent = new Intent(this, MusicSheetViewerActivity.class);
 	    notificationIntent.setAction("bySongViewerPlayer");
 	    notificationIntent.putExtra("SongBook", this.songBook);
 	    int flag = PendingIntent.FLAG_IMMUTABLE;
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, flag);
        // Build the notification shown while the song is playing
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_icon_32x32);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
	    style.bigText(activity.getText(R.string.playing) + ": " + songBook.artist);
	    builder.setStyle(style);
        // Auto-cancel removes the notification once it is tapped, in addition to the cancel in
        // onCreate.
        builder.setAutoCancel(true);
	    builder.setContentTitle(activity.getText(R.string.playing) + ": " + songBook.artist);

    	builder.setContentIntent(contentIntent);

        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }//End showPlayingNotification
    
    /**
     * Returns true once prepareAsync has been called on the cached file; playback itself starts
     * later in onPrepared. A missing cache file or a player error gives false.
     */
    private boolean playCachedFile(String fileName) {
    	File cacheFile = new File(this.getCacheDir(), fileName);
    	boolean prepared = false;
    	try {
			FileInputStream midiFis = new FileInputStream(cacheFile);
			try {
				mediaPlayer.reset();
				mediaPlayer.setDataSource(midiFis.getFD());
				mediaPlayer.prepareAsync();
				prepared = true;
	
			} catch (Exception ex) {
				Log.d("reset media", ex.toString());
			}
			midiFis.close();
		} catch (FileNotFoundException ex) {
			//the file is not cached yet
		} catch (IOException e) {
			e.printStackTrace();
		}
		return prepared;
    }
    
    /**
     * Tries the cache first; otherwise it copies "mid/" plus the url from the assets into the
     * cache and tries again, so later plays skip the copy.
     */
    private void playMidiFromAsset() {
            //first check cache if it is already there
        	
        	if(playCachedFile(songBook.url)) return;
            
        
            //File did not exist, so copy it from the assets into the cache
        	try {
				InputStream stream = this.getAssets().open("mid/" + songBook.url);
				
				if(stream != null) {
					File cacheFile = new File(this.getCacheDir(), songBook.url);
					OutputStream out = new FileOutputStream(cacheFile);
					AppUtils.copyStream(stream, out);
					stream.close();
					out.flush();
					out.close();
				}
				
				if(playCachedFile(songBook.url)) return;
				else {
					Log.d("playMidiMusicFromAsset", activity.getString(R.string.problemPlayingAudio));
				}
				
			} catch (IOException ex) {
				ex.printStackTrace();
			}
    }//End playMidiFromAsset

    /**
     * Builds a fixed HTML message naming the song and posts the load through handler, so the
     * WebView is touched only on the main thread whichever thread calls this.
     */
    private void showNotAddedMessage(){
    		
	StringBuffer sb = new StringBuffer();
    	sb.append("<b>The Song: ");
    	sb.append(songBook.artist);
    	sb.append("</b> ");
    	sb.append("has not yet been added to the App<br>");
    	sb.append("You may need to download the Brinetix, Go to Settings to do that.<br>");
    	sb.append("You can help improve this App by submitting Songs to <b>");
    	sb.append("Support@hymnsapp.example </b><br>");
    	sb.append("We are working hard to complete this program, so please be patient. ");
    	sb.append("Check the Google Play store often for updates from this App.");  
    	sb.append("<p>Thank you for your support,<br>The Brinetix App Team</p>");
    	final String str = sb.toString();
    		
    		handler.post(new Runnable(){
			@Override
			public void run() {
				webView.loadData(str, mimeType, encoding);
				
			}});
        
    }//End showNotAddedMessage

    
    /**
     * Created in onCreate, read by setupAds, and its banner is destroyed in onDestroy.
     */
    private AdColonyHelper adManager = null;
    
    //Loads the song lyrics from the XML file, or the song page otherwise.
    
    private Runnable pageLoader = new Runnable() {
    	    public void run(){
    	    	if(songBook.lyrics.equalsIgnoreCase("xml") || songBook.number.endsWith("xml") ){

    	    		final String fname;
    	    		// fileName wins only when longer than two characters; otherwise number serves
    	    		// as the file name.
    	    		if(songBook.fileName != null && songBook.fileName.length() > 2){
    	    			fname = songBook.fileName;
    	    		}else{
    	    			fname = songBook.number;
    	    		}
    	    		
    	    		//Read the song txt from the XML
    	    		String fxStr = readSongFromXml(fname);
    	    		// readSongFromXml returns null when the file parses to no usable song, so a
    	    		// short fallback line is shown in its place.
    	    		if(fxStr == null){
    	    			fxStr = "<b>No Song found for </b>" + songBook.artist;
    	    		}
    	    		
    	    		final String songHtml = fxStr;
    	    		handler.post(new Runnable(){

						@Override
						public void run() {
							webView.loadData(songHtml, mimeType, encoding);
						}}
    	    		);	
    	    	}else{
    				
    				// loadWebPage hands the WebView to HymnBook, so it is posted to the main
    				// thread instead of running on the worker.
    				handler.post(new Runnable(){
    					@Override
    					public void run() {
    						loadWebPage();
    					}});
    	    		}
    		}};
	//This is called from pageloader runnable.
	void loadWebPage(){
		HymnBook mgr = new HymnBook(this);
		mgr.loadSongPage(webView, songBook, new HymnBook.PageCallback(){
			@Override
			public void onLoadFailed(){
				showNotAddedMessage();
			}//end onLoadFailed

			@Override
			public void onFileReady() {
				Log.d("browserLoadSucceeded", "Loading may have succeeded");
			}

			@Override
			public void onRemoteLoad(final Hymn songBook){
			}//end onRemoteLoad
			
		});
	}//end loadWebPage
	
	
	/**
	 * One listener serves every button; the view id decides the action.
	 */
	final View.OnClickListener clickListener = new View.OnClickListener(){
		@Override 
		public void onClick(View v){
			switch(v.getId()){
			
			case R.id.songviewerHomeBut:
				goHome();
				break;
			
			case R.id.SongViewer_imgButAddToFav:
				// The state is flipped first, so the branch below acts on the new value: true
				// means add, false means remove.
				isFavorite = !isFavorite;
				if(isFavorite){
					//add it to the list
					if(favorites == null){
						loadFavorites();
					}
					// The song is added and the file rewritten only if the list does not already
					// contain it, and only then is favAction set to "add".
					if(!favorites.contains(songBook)){
						favorites.add(songBook);
						saveFavorites();
						favAction = "add";	
					}
					
					((ImageButton)v).setImageResource(R.drawable.favselectedbw);
					Toast.makeText(activity, activity.getString(R.string.addedToFavorites), Toast.LENGTH_SHORT).show();
				}else{
					//remove selected item from the list
					try {
						for(Hymn book : favorites){
							// Matches on title, number and artist, the same fields
							// containsFavorite uses; the break right after remove keeps the
							// for-each from going on over the changed list.
							if(book.title.equals(songBook.title)
									&& book.number.equals(songBook.number)
									&& book.artist.equals(songBook.artist)){
								favorites.remove(book);
								favAction = "remove";
								break;
							}
						}
					}catch(Exception ex){
						ex.printStackTrace();
					}
					
					// The file is rewritten even when no entry matched.
					saveFavorites();
					((ImageButton)v).setImageResource(R.drawable.bwbutfav);
										Toast.makeText(activity, activity.getString(R.string.removedFromFavorites), Toast.LENGTH_SHORT).show();
				}
				break;

			case R.id.songViewer_SendEmailBut:
				// Runs off the main thread because building the text may read assets or the
				// network.
				Thread emailSendThread = new Thread(emailSender);
				emailSendThread.setName("sendEmailThread");
				emailSendThread.start();
			break;
			
			case R.id.imgPlayMusic:
				togglePlayMusic();
			break;
			
			// Errors while sharing are ignored and the screen stays as it is.
			case R.id.songviewer_shareBut:
				//share the app with friends
				try{
					shareApp();
				}catch(Exception ex){
					
				}
				
			break;

			}//end switch
		}//end onClick

		
	};//end clickListener
    
	/**
	 * Chooses XML lyrics when lyrics equals "xml" exactly (case matters here, unlike pageLoader),
	 * and uses fileName whenever it is non-null, with no length test.
	 */
	Runnable emailSender = new Runnable(){
		@Override
		public void run() {
			String contents;
			if(songBook.lyrics.contentEquals("xml")){

				if(songBook.fileName != null){
	    			contents = readSongFromXml(songBook.fileName);
	    		}else{
	    			contents = readSongFromXml(songBook.number);
	    		}
				
			}else{

				if(songBook.fileName != null){
	    			contents = readAssetText(songBook.fileName);
	    		}else{
	    			contents = readAssetText(songBook.number);
	    		}
			}//End else
			// The email screen is opened from the main thread through handler; with no text a
			// toast is posted there instead.
			if(contents != null){
				
				final String text = contents;
				handler.post(new Runnable(){
					@Override
					public void run() {
						String subject = getResources().getString(R.string.app_name);
						EmailHelper.sendEmail(MusicSheetViewerActivity.this, (subject + " :" + songBook.artist) , text );
					}});
				
				
			}else{
				handler.post(new Runnable(){
					@Override
					public void run() {
						Toast.makeText(MusicSheetViewerActivity.this, activity.getString(R.string.cannotSendEmail), Toast.LENGTH_SHORT).show();
					}});
				
			}
		}};

		
    /**
     * Builds a plain-text ACTION_SEND with the store link and the song's artist field, and lets
     * the user pick the target app from a chooser.
     */
    private void shareApp(){
        
        StringBuffer bufShare = new StringBuffer();
        //share the link of android App in the market
        bufShare.append("Worship and Praise Lyrics Pro, Awesome! Get it\n");
        bufShare.append(playStoreUrl + "\n");

        //Add the song title
        bufShare.append("Get this song by using the App\n");
        bufShare.append("Title: ");
        bufShare.append(songBook.artist);
        bufShare.append("\n");
        
        String shareBody = bufShare.toString();
    	Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
    	sharingIntent.setType("text/plain");
    	sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "I want to share an Amazing App: Worship and Praises Lyrics."); 
    	sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
    	startActivity(Intent.createChooser(sharingIntent, "Share via"));
   }//end ShareApp
	
	
	/**
	 * Goes through onBackPressed so the favorite result is set the same way as with the back key.
	 */
	void goHome() {
		onBackPressed();
	}//End goHome()
	
	//Load the favorites list from the favorites file
	void loadFavorites() {

		// The existing list is reused and cleared, so reloading never duplicates entries.
		if(favorites == null) {
			favorites = new ArrayList<Hymn>();
		}else {
			favorites.clear();
		}
		FileInputStream instream = null;
		BufferedReader reader = null;
		
	    try {
	    	instream = openFileInput(favoritesFile);  
			reader = new BufferedReader(new InputStreamReader(instream));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// Line format is title~notes~artist~number, then optional fields. Lines with
					// four or fewer columns are skipped; the single space written for an empty
					// list is one such line. Trailing empty fields vanish, since String.split
					// drops trailing empty strings.
					String[] cols = line.split("~");
					if(cols.length > 3){
						Hymn tmpSB = new Hymn();
						tmpSB.title = cols[0];
						tmpSB.notes = cols[1];
						tmpSB.artist = cols[2];
						tmpSB.number = cols[3];
						if(cols.length > 4){
							tmpSB.lyrics = cols[4];		
						}
						
						if(cols.length > 5){
							// saveFavorites writes the optional fields only when set, so columns 6
							// and 7 are sorted by suffix: "T~N~A~12~xml~song.html~tune.mid" gives
							// fileName song.html and url tune.mid.
							if(cols[5].endsWith("html")){
								tmpSB.fileName = cols[5];
							}else if(cols[5].endsWith("mid") || cols[5].endsWith("mp3")){
								tmpSB.url = cols[5];
							}else if(cols[5].endsWith("pdf")){
								
								tmpSB.subtitle = cols[5];
							}else{
								tmpSB.tags = cols[5];
							}

						}
						
						if(cols.length > 6){
							
							if(cols[6].endsWith("mid") || cols[6].endsWith("mp3")){
								tmpSB.url = cols[6];
							}else if(cols[6].endsWith("pdf")){
								tmpSB.subtitle = cols[6];
							}else{
								tmpSB.tags = cols[6];
							}

						}
						
						// An eighth column is always taken as tags, whatever its suffix.
						if(cols.length > 7){
							tmpSB.tags = cols[7];
						}

						favorites.add(tmpSB);
					}
				}//End while
				reader.close();  
			} catch (IOException e) {
				//read errors are ignored
			}
			instream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}    
	}//end loadFavorites

	
	/**
	 * Compares title, artist and number instead of Hymn.equals, and returns false before the list
	 * has been loaded.
	 */
	boolean containsFavorite(Hymn book) {
		if(favorites == null) {
			return false;
		}
		for(Hymn sb : favorites) {
			if(sb.title.equals(book.title) && sb.artist.equals(book.artist) && sb.number.equals(book.number)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Despite its name it reads through openSongStream, so a name starting with "http" is fetched
	 * from the network. It returns null when songBook is null, when the stream cannot be opened,
	 * or on a read error.
	 */
	String readAssetText(String fileName) {
		if(songBook != null){
			InputStream instream = null;
			InputStreamReader reader = null;
			String text = null;
			try {
				Log.d("loadSongBook", "Loading file from asset:" + songBook.number);
				instream = openSongStream(fileName);
				// openSongStream gives null for a file it cannot find: there is no text then.
				if(instream == null) {
					return null;
				}
				reader = new InputStreamReader(instream, "utf8");
				BufferedReader bReader = new BufferedReader(reader);
	    		// The lines are joined with no separator, so "a\nb" becomes "ab".
	    		String line = bReader.readLine();
	    		StringBuffer sb = new StringBuffer();
	    		while(line != null) {			
	    			sb.append(line);
	    			line = bReader.readLine();
	    		}//end while
	    		bReader.close();
	    		instream.close();
	    		text = sb.toString();  
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    		
	    	}
			return text;
		}else {
			Log.d("loadSongPage", "File not found. " + fileName);
			Toast.makeText(this, "Sorry, I cannot get this Song to you.", Toast.LENGTH_SHORT).show();
			return null;
		}
	}//end readAssetText
	
	/**
	 * Saves the position before pausing and sets pausedForCall, so the idle call state can resume
	 * this playback.
	 */
	void pausePlayer(){
		if(mediaPlayer != null && mediaPlayer.isPlaying()){
			savePlaybackPosition();
			mediaPlayer.pause();
			pausedForCall = true;
			if(playButton != null){
				playButton.setImageResource(R.drawable.playbutton);
			}
		}
	}//end pausePlayer
	
	/**
	 * Returns result code 1 with favAction as the action, so the caller learns whether a favorite
	 * was added or removed.
	 */
	@Override
	public void onBackPressed() {
		//clear the favorites list and return the last favorite action
		if(favorites != null){
			favorites.clear();
		}
		
		Intent iData = new Intent();
		setResult(1, iData.setAction(favAction));
		isExiting = true;
		Log.d("SongViewer", "onBackPressed....");
		super.onBackPressed();
	}//End onBackPressed


	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d("onCompletion", "Media Player Completed....");
		isPlaying = false;
		// onPrepared adds one to sortOrder on each start, so the song repeats while it is below
		// version. Starting from 0 with version 3, the first two completions restart it and the
		// third resets sortOrder to 0.
		if(songBook.sortOrder < songBook.version){
			try{
				Log.d("onCompletion", "start to Play music again, count: " + songBook.sortOrder + " playMax: " + songBook.version);
				// Clearing playPosition and the saved preference makes the repeat start from the
				// beginning instead of onPrepared seeking back.
				playPosition = 0;
				try{
					//Reset the play position if it exist for this song
					if(songBook.url != null && songBook.url.length() > 2){
						String settingKey = songBook.artist + songBook.url;
						int savedPosition = AppUtils.getIntSetting(this, settingKey, 0);
						if(savedPosition > 0){
							AppUtils.removePreference(this, settingKey);
						}
					} 
				}catch(Exception ex){
					
				}
				
				// isPlaying was cleared above and the player has finished, so togglePlayMusic
				// takes its start branch.
				togglePlayMusic();
				return;//we will leave from here.
			}catch(Exception e){
				Log.d("onCompletion-Repeat", "after calling playMusic: " + e.toString());
			}
			
		}else{
			songBook.sortOrder = 0;
		}
		isPlaying = false;
		if(playButton != null){
			playButton.setImageResource(R.drawable.playbutton);
		}

		//disable the visualizer
		if(visualizer != null){
			visualizer.setEnabled(false);
		}

		if(visualizerView != null){
			visualizerView.setVisibility(View.GONE);
		}
	}//end onComplete
	
	
	/**
	 * Pauses the player while a call rings or is active, and resumes it when the line goes idle.
	 */
	private class PhoneCallListener extends PhoneStateListener{

	 	@Override
    	protected void finalize() throws Throwable {
    		super.finalize();
    		
    	}

	 	@Override
		public void onCallStateChanged(int state, String incomingNumber) {

	 		switch(state){
	 		
	 		case TelephonyManager.CALL_STATE_IDLE:
			  Log.d("OnCallStateChanged", "Call STATE IDEL, resuming audio.");
			  // Only what the call paused is resumed, not a song stopped or finished.
			  if(mediaPlayer != null && pausedForCall){
				  Log.d("TelephonyManager", "Calling pausePlayer() ");
				  pausedForCall = false;
				  resumePlayer();
			  }
			  
			  break;

		  // Both off-hook and ringing pause; pausePlayer checks again that the player is playing.
		  case TelephonyManager.CALL_STATE_OFFHOOK:
			  Log.d("OnCallStateChanged", "Call State OFFHOOK");
			  if(mediaPlayer != null && mediaPlayer.isPlaying()){
				  pausePlayer();
			  }
			  break;

		  case TelephonyManager.CALL_STATE_RINGING:
			  Log.d("OnCallStateChanged", "Call_State_Ringing");
			  if(mediaPlayer != null && mediaPlayer.isPlaying()){
				  pausePlayer();
			  }
			  break;

			default:
				break;
			}//end switch
		}
	}//end PhoneCallListener
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		
		// stop is called only while playing; the player is released and nulled whether or not it
		// was playing.
		if(mediaPlayer != null){
			if(mediaPlayer.isPlaying()){
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
		
		if(visualizer != null){
			visualizer.setEnabled(false);
			visualizer.release();
			visualizer = null;
		}

		//disable the wakelock if set for this activity
		if(preventSleep){
			try{
				AppUtils.releaseWakeLock();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	
		if(adManager != null) {
			adManager.destroyBanner();
		}
		
		try{
			//We need to unregister the listener.
			if(telephonyManager !=null && phoneListener != null){
				telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
				
			}
			
		// The saved position lasts only as long as this activity: the key is artist plus url, e.g.
		// "Grace" and "grace.mid" give "Gracegrace.mid".
		if(songBook.url != null && songBook.url.length() > 2){
			String settingKey = songBook.artist + songBook.url;
			int savedPosition = AppUtils.getIntSetting(this, settingKey, 0);
			if(savedPosition > 0){
				AppUtils.removePreference(this, settingKey);
			}
		}
		
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}//End onDestroy

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("SongViewer", "OnPause - Pausing....");
	}
	

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A zero position means a fresh start, so the position saved under artist plus url is
		// looked up; a stop followed by play resumes there.
		if(playPosition == 0){
			//If player is stopped, on start check if we have a saved playposition?
			if(songBook != null && songBook.url != null && songBook.url.length() > 2){
				String settingKey = songBook.artist + songBook.url;
				playPosition = AppUtils.getIntSetting(activity, settingKey, 0);
			}
			
		}
		if(playPosition > 0){
			mp.seekTo(playPosition);
		}
		
		mp.start();
		if(playButton != null){
			playButton.setImageResource(R.drawable.stopplaying);
		}
		isPlaying = true;
		// Counts plays for the repeat test in onCompletion.
		songBook.sortOrder++;
		
		// The visualizer is built once, after the player has an audio session, and enabled again
		// on every later start.
		handler.post(new Runnable(){
			@Override
			public void run() {
				if(visualizer == null){
					//Setup the visualizer first on start
					setupVisualizer();
				}
				if(visualizerView != null){
					visualizerView.setVisibility(View.VISIBLE);
				}
				
				if(visualizer != null){
					visualizer.setEnabled(true);
				}			
			}
		});
		
	}//End onPrepared

	/**
	 * Adds a WaveformView 50 dp tall (100 px at density 2.0) above the ads layout and feeds it
	 * waveform captures from the player's audio session.
	 */
	private void setupVisualizer(){
		try{
			visualizerView = new WaveformView(this);
			visualizerView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				(int)(50 * getResources().getDisplayMetrics().density)));
				final LinearLayout layout = this.findViewById(R.id.songviewerlayoutheadAds);
			
				Log.d("setupVisualizerFxAndUi", "VisualizerView added to layout....");
			
				visualizerView.setTag("a tag");
				visualizerView.setForColor(Color.YELLOW);
	
			
				// The tag test keeps a second waveform view from being added to the layout.
				if(layout.findViewWithTag("a tag") == null){
					//Finally attach to the main view
					layout.addView(visualizerView);
				}
	
				Log.d("Sessionid", "Session Id: " + mediaPlayer.getAudioSessionId());

				visualizer =  new Visualizer(mediaPlayer.getAudioSessionId());
				// Uses the largest capture size and half the maximum capture rate; the flags ask
				// for waveform data only, not FFT.
				visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
				visualizer.setDataCaptureListener(
				new Visualizer.OnDataCaptureListener() {
					public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
					int samplingRate) {
						visualizerView.setWaveform(bytes);
					}
	
					public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
					}
				}, Visualizer.getMaxCaptureRate() / 2, true, false);
	
		}catch(Exception ex){
			// Any failure leaves visualizer null, and onPrepared then skips enabling it.
			Log.d("setupVisualizerFXAndUI", "Exception while setting up the visualizer: " + ex.toString());
		}
	}

	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		Log.d("debug", "onStop()");
		super.onStop();
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.d("onWindowFocusChanged", "Windows Focus changed: " + hasFocus);
		// Losing focus while playing posts the notification so the user can get back; focus loss
		// while leaving via back is skipped through isExiting.
		if(!hasFocus){
			try{
				if(mediaPlayer != null && mediaPlayer.isPlaying() && !isExiting){
					//show the notification while the music keeps playing
					this.showPlayingNotification();
				}
			}catch(Exception ex){

				Log.d("onWindowsFocus", ex.toString());
			}
		
		}
	}//end onWindowFocusChanged
	
	


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	/**
	 * Starts playback when neither flag shows it playing, and otherwise stops and saves the
	 * position. MP3 urls stream on API levels above 10 when online; other urls try
	 * HymnBook.playLocalMidi, then a remote .mid on a worker thread, and finally the asset copy.
	 */
	void togglePlayMusic() {

		if(songBook.url != null && songBook.url.length() > 2){
		
			if(mediaPlayer == null){
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}
			
			
			// Both checks are needed: isPlaying covers the time while preparing, and
			// mediaPlayer.isPlaying covers the time while playing.
			if(!isPlaying && !mediaPlayer.isPlaying() ){
				mediaPlayer.reset();
				
				try {
		            if(songBook.url.endsWith(".mp3") && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
		                if(AppUtils.isOnline(this)){
		                	mediaPlayer.setDataSource(songBook.url);
		                    mediaPlayer.prepareAsync();
		                }else{
		                    Toast.makeText(this, activity.getString(R.string.OfflineMusicNotAvailableMsg), Toast.LENGTH_LONG).show();
		                    // Nothing is prepared, so isPlaying stays false.
		                    return;
		                }
		            }else{
						//try the local midi file first
		            	HymnBook mgr = new HymnBook(this);
		            	if(mgr.playLocalMidi(songBook, mediaPlayer)){
		            		return;
		            	}
		            	// An http .mid url is played by AppUtils.playMediaFromUrl on its own
		            	// thread, since it reaches the network.
		            	if(songBook.url.startsWith("http") && songBook.url.endsWith(".mid")){
							//play midi music that came from a url.
							
							Thread thread = new Thread(){
								@Override
								public void run(){
									AppUtils.playMediaFromUrl(activity, songBook.url, mediaPlayer);
								}
							};
							thread.start();
						}else{
							playMidiFromAsset();
						}//end else
					}
		            // Set before preparation ends, so a tap during loading stops it instead of
		            // starting a second request.
		            isPlaying = true;
				}catch(IllegalArgumentException e){
					isPlaying = false;
					e.printStackTrace();
				}catch(IllegalStateException e1){
					Toast.makeText(this, activity.getString(R.string.problemPlayingAudio), Toast.LENGTH_LONG).show();
					e1.printStackTrace();
				}catch(IOException e2){
					e2.printStackTrace();
                    isPlaying = false;
					Toast.makeText(this, activity.getString(R.string.problemPlayingAudio), Toast.LENGTH_LONG).show();
				}//end catch
			}else{
				// The position is read and saved before reset, which would lose it.
				savePlaybackPosition();	
				// stop is not allowed while the player is still preparing; reset is.
				if(mediaPlayer.isPlaying()){
					mediaPlayer.stop();
				}
				mediaPlayer.reset();
				isPlaying = false;
				pausedForCall = false;
				if(playButton != null){
					
					playButton.setImageResource(R.drawable.playbutton);
				}
			}
			
		}
		Log.d("playMusic", "About to play: " + songBook.url);

    }//End togglePlayMusic
    
	
	/**
	 * Calls start with no prepare, so it depends on the player having been paused, not stopped or
	 * reset.
	 */
	void resumePlayer() {
	//This is called from telephone call listener on resume.
		
		if(songBook != null && songBook.url != null && mediaPlayer != null){
			Log.d("resumePlayer", "Resuming play....");
	        mediaPlayer.start();
		}
	}//End resumePlayer
	

	
	/**
	 * Stores the position in milliseconds under the artist plus url key and also keeps it in
	 * playPosition, so the next onPrepared seeks there.
	 */
	void savePlaybackPosition(){ 
		if(songBook != null && songBook.url != null && songBook.url.length() > 2 && mediaPlayer != null){
			//Save the position
			playPosition = mediaPlayer.getCurrentPosition();
			String settingKey = songBook.artist +  songBook.url;
			AppUtils.setIntPreference(this, settingKey, playPosition);
		}
}


	void saveFavorites() {

		try {
			// MODE_PRIVATE replaces the whole file, so every save writes the full list.
			OutputStream outstream = openFileOutput(favoritesFile, Context.MODE_PRIVATE);  
			PrintWriter writer = new PrintWriter(outstream);
			if(favorites.size() > 0) {
				String line; 
				for(Hymn book : favorites) {
                    line = book.title + "~"
                            + book.notes + "~"
                            + book.artist + "~"
                            + book.number + "~"
                            + book.lyrics;

					// Optional fields are added only when set: fileName, url and subtitle need
					// more than two characters, and tags more than one.
					if(book.fileName != null && book.fileName.length() > 2){
						line += "~" + book.fileName;
					}
					
					if(book.url != null && book.url.length() > 2){
						line += "~" + book.url;
					}
					
					if(book.subtitle != null && book.subtitle.length() > 2){
						line += "~" + book.subtitle;
					}
					
					if(book.tags != null && book.tags.length() > 1){
						line += "~" + book.tags;
					}
					
					writer.write(line + "\n");
				}
				
			}else {
				// An empty list still writes a single space, which loadFavorites skips because it
				// has fewer than four columns.
				writer.write(" ");
			}

			writer.flush();
			writer.close();
			outstream.close(); 
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}//end saveFavorites

	
	/**
	 * setAdView - shows no ads when ads are licensed off, disabled in the settings or this is the Pro version.
	 * Otherwise Amazon builds only make the ad layout visible and other builds request an AdColony banner
	 * into the layout_home_native_ads layout.
	 */
	void setupAdsBanner(){
		
		// SheetDownloader.showProgress is read as the license flag here, again in setupAds, and
		// again when a banner arrives.
		if(SheetDownloader.showProgress){
			//There is a license file so do not show any ads.
			return;
		}
		
		String msg = "";
		
		// Defaults to false, so ads are on unless the setting turns them off.
		boolean disableAllAds = AppUtils.getBooleanSetting(this, "DisableAllAds", false);
		
		if(disableAllAds){
			msg = "setAdView() DisableAllAds is in effect.";
		}
		else{
			Log.d("MusicSheetViewerAct", "setAds() License status:  WpUtil.isAdsLicensed: " + SheetDownloader.showProgress);
		
			// The isPro string resource is compared with "true" ignoring case; any other value
			// counts as the free version.
			if(!this.getString(R.string.isPro).equalsIgnoreCase("true")){
				//Not a pro version hence ads must show
				
					//Get the layout ready for ads to display
					LinearLayout l = this.findViewById(R.id.layout_home_native_ads);
					
					// All three conditions must hold for this branch; then only the layout is made
					// visible and no ad is requested.
					if(SheetDownloader.forceRedownload && 
							AppUtils.getBooleanSetting(this.activity, "ShowAmazonAds", true) 
								&& SheetDownloader.offlineMode){
						//Amazon ads are not added yet, only show the layout
						l.setVisibility(View.VISIBLE);
						
						Log.d("MusicSheetViewerAct", "setAdView calling getAmazonAdsView() NOT yet ready for Amazon");
					}
					else{
						Log.d("MusicSheetViewerAct", "ShowFacebookAds disabled, using AdColony has primary");
						
						// Passing false means the not-filled callback never resets the saved
						// preference.
						setupAds(l, false);
					
					}
					return;
			
			}
			
			else{
				//Pro version of the App needs no ads
				msg = "setAdView() This is a Pro version of the App so No Ads should show exiting";
			}
		}
		
		Log.d("MusicSheetViewerAct", msg);
		
	}
	
	private void setupAds(final LinearLayout l, boolean shouldCallFacebookListener){
		if(SheetDownloader.showProgress){
			//There is a license file so do not show any ads.
			Log.d("MusicSheetViewerAct", "Ad license found exiting ");
			return;
		}
		
		// Looks the ads layout up again when the caller passes null.
		LinearLayout adLayout = l;
		if(adLayout == null){
			adLayout = this.findViewById(R.id.layout_home_native_ads);
		}
		
		if(adManager != null){
				Log.d("MusicSheetViewerAct", "AdColony banner call.");
				adManager.setBannerContainer(adLayout);
				
				final LinearLayout bannerLayout = adLayout;
				AdColonyAdViewListener listener = new AdColonyAdViewListener() {

				@Override
				public void onRequestFilled(AdColonyAdView ad) {
						Log.d("MusicSheetViewerAct", "AdColonyAdViewListener onRequestFilled zoneID: " + ad.getZoneId());
					// Existing children are removed before the ad is added, so the layout holds
					// only the latest banner; with a license flag set the filled ad is dropped.
					if(bannerLayout != null && !SheetDownloader.showProgress){
								if(bannerLayout.getChildCount() > 0){
									//remove any views already in the layout before adding the ad
									Log.d("MusicSheetViewerAct", "Ads Layout, RemoveAllViews is being called.");
									bannerLayout.removeAllViews();
								}
								bannerLayout.addView(ad);
								bannerLayout.setVisibility(View.VISIBLE);
							}
					
				}

				@Override
				public void onRequestNotFilled(AdColonyZone zone) {
						super.onRequestNotFilled(zone);
					
						Log.d("MusicSheetViewerAct", "AdColony Banner onRequestNotFilled Not Filled zoneid: " + zone.getZoneID());
					
						// When asked to, a not-filled banner resets the HasShownFacebookADs
						// preference to false; nothing is shown in its place.
						if(shouldCallFacebookListener){
							Log.d("MusicSheetViewerAct", "ShouldCallFB is " + shouldCallFacebookListener + " calling the setupFacebookAds method ");
							
							try{
								//Reset the preference that Facebook ads have been shown
								AppUtils.setBooleanPreference(activity, "HasShownFacebookADs", false);
							}catch(Exception ex){
								Log.d("MusicSheetViewerAct", "Saving Settings HasShownFacebookAds failed. " + ex.toString());
							}
						}
					
				}
			};//End listener

			// The result of requestBanner is only logged; the banner itself appears later through
			// the listener.
			boolean isShowingAd = adManager.requestBanner(listener);
			if(isShowingAd){
				Log.d("MusicSheetViewerAct", "AdColony ad request submitted.");
			}
		}
		
	}
	

}
