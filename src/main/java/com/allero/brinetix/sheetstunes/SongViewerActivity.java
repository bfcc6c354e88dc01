/*
 * Shows one song passed in the launching intent: the activity loads its sheet image into a
 * WebView, lets the user toggle it as a favorite, share it or email it, and plays its music
 * through a single MediaPlayer with a waveform visualizer. Favorites live in a private text file
 * with one '~'-separated line per song. loadFavorites reads that file only when the list is first
 * needed, and saveFavorites rewrites it whole, while the latest add or remove goes back to the
 * caller in the result intent on back. Music plays freely once the license setting is true;
 * otherwise each play uses up one free play from a counter that onPrepared lowers. Banner ads are
 * set up on a delay after creation and skipped when licensed, and the wake lock, player,
 * visualizer and ads are released in onDestroy.
 */
package com.allero.brinetix.sheetstunes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adcolony.sdk.AdColonyAdView;
import com.adcolony.sdk.AdColonyAdViewListener;
import com.adcolony.sdk.AdColonyZone;
import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.allero.billing.Utils.CatalogEntry;
import com.allero.billing.Utils.InAppBillingActivity;
import com.allero.brinetix.sheetstunes.ads.AdColonyHelper;
import com.allero.brinetix.sheetstunes.ads.AmazonAdsHelper;
import com.allero.brinetix.sheetstunes.ads.SheetDownloader;
import com.allero.brinetix.sheetstunes.ads.SongData;
import com.allero.brinetix.sheetstunes.ads.SongXmlParser;
import com.allero.brinetix.sheetstunes.ads.StreamTextReplacer;

import app.download.AppUtils;
import app.download.WaveformView;
import app.brinetix.Hymn;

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
import java.util.Iterator;

/**
 * Displays a song sheet, plays its music and manages favorites.
 */
public class SongViewerActivity extends Activity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener
{
	/** Keep track of song data being displayed */
	Hymn currentSong;
	
	public static boolean forceLicensed; /** forces the licensed state */

	static final Uri appIndexUri = Uri.parse("android-app://com.allero.brinetix.sheetstunes/http/www.sheetmusic.example/sheetstunes");
	static final Uri webUri = Uri.parse("http://www.sheetmusic.example/sheetstunes/");

	/** keep track of mediaplayer used to stream music. */
	MediaPlayer mediaPlayer = null;
	/** Keep track of the visualizer */
	Visualizer visualizer = null;
	/** Keep track of the visualizer view */
	WaveformView visualizerView = null;
	/** Catalog entry for the music license purchase */
	final CatalogEntry musicProduct = new CatalogEntry("com.allero.brinetix.sheetstunes.tunes", R.string.payforMusicExplain, CatalogEntry.PurchaseType.MANAGED);	

	SheetDownloader adsManager = null;
	
	/** User favorites list */
	ArrayList<Hymn> favorites;
	
	/** Menu button to return to home and used for both tablet and phone */
	ImageButton homeButton;
	
	/**keep track of the Webview object being used to load sheets */
	WebView webView;

	/** touch feedback views section */
    ImageButton favButton;          //Add/remove favorite button
    
    /** keep track of current activity being used for static resources, must set to null at onDestroy; */
    Activity activity;

	/** Whether the current song is a favorite */
	boolean isFavorite = false;
	/**Title view of the song*/
	TextView titleView;
	
	/** This is the name of the file that keeps user favorites */
	String favoritesFile;
	
	/** track amazon ad*/
	AdLayout amazonAd = null;
	
	/** used to track pending activity if back key is used.*/
	String pendingAction = "";
	
	/** Used to determine if user has purchased the app*/
	private boolean isLicensed = false;
	
	/** AdColony banner helper */
	AdColonyHelper adColonyManager = null;
	
	/** Fallback banner ads */
	private IronSourceAdsHelper ironSourceHelper = null;
	
	/** Keep track of the Facebook share message */
	String facebookMessage;
	
	/**Main Handler for loading song */
	Handler handler = null;
	/** Delayed ad setup posted in onCreate and cancelled in onDestroy */
	Runnable adsSetup = null;
	
	/** customize webview */
	final String contentType = "text/html";
	/**
	 * Together with contentType, this is used only for the wait message loaded in onCreate before
	 * the sheet page replaces it.
	 */
	final String encoding = "utf-8";
	
	/** Tracks Music Playing state for the file*/
	boolean isPlaying = false;
	
	/**Tracks number of free music**/
	final int freeMusicLimit = 50;
	
	/** Click handler for the viewer buttons */
	View.OnClickListener  buttonClickListener = new View.OnClickListener() {
		// Dispatches on the clicked view's id; each case leaves the shared state (favorites,
		// isFavorite, pendingAction, the player) updated for later calls and for the result sent
		// in onBackPressed.
		public void onClick(View v) 
		{
			Toast toast;
			
			int id = v.getId();
			switch (id)
			{
				case R.id.SongViewer_imgButAddToFav:  //Add/remove favorites
					// The flag is flipped before the list is touched, so its new value decides
					// whether this click adds or removes the song.
					isFavorite = !isFavorite;
					// The list is loaded from disk only when first needed, so adding or removing a
					// favorite keeps the entries already saved.
					if(favorites == null)
						loadFavorites();
					if(isFavorite)
					{
						// When the song is already in the list, nothing is written and
						// pendingAction stays unchanged, yet the icon and toast still show it as
						// added.
						if (!favorites.contains(currentSong))
						{
							favorites.add(currentSong);
							saveFavorites();
							pendingAction = "add";
						}
						((ImageButton)v).setImageResource(R.drawable.favselectedbw);
						toast = Toast.makeText(SongViewerActivity.this, activity.getString(R.string.addedToFavorites), Toast.LENGTH_SHORT);
						toast.show();
					} 
					else
					{//remove from favorites memory list
						try {
							// Entries are matched on title, number and artist rather than by
							// object, since favorites read by loadFavorites are new Hymn objects
							// built from the file. Removing through the list inside the iterator
							// loop works only because of the break right after it; iterating on
							// would throw ConcurrentModificationException.
							for (Iterator<Hymn> iterator = favorites.iterator(); iterator.hasNext();)
							{
								Hymn fav = iterator.next();
								if(fav.title.equals(currentSong.title) && fav.number.equals(currentSong.number) && fav.artist.equals(currentSong.artist) )
								{
									favorites.remove(fav);
									pendingAction = "remove";
									break;
								}
							}
						} catch (Exception e) 
						{ 
							e.printStackTrace(); 
						}
							// The file is rewritten even when no entry matched, so after a removal
							// click the saved list mirrors the list in memory.
							saveFavorites();//persist to disk
							((ImageButton)v).setImageResource(R.drawable.bwbutfav);
							toast = Toast.makeText(SongViewerActivity.this, activity.getString(R.string.removedFromFavorites), Toast.LENGTH_SHORT);
							toast.show();
					}
					break;
					
				case R.id.imgPlayMusic: //This is the music button for playing sheet music files
					{
					  // When SheetDownloader.forceRedownload is set, music plays without the
					  // license and free-play check; otherwise checkMusicLicense decides.
					  if (!SheetDownloader.forceRedownload){
							checkMusicLicense();
						}
					   else{
						playMusic();
					  }
					}
					break;

				case R.id.songViewer_SendEmailBut:
				{
					String content = null; 
					// Songs whose subtitle starts with "Contemp" are rebuilt as HTML from the XML
					// asset named by the song number; others send the raw text of that same asset.
					// Either path gives null on a read failure, which leads to the toast below.
					if (currentSong.subtitle.startsWith("Contemp"))
						content = buildSongHtml(currentSong.number);
					else
						content = readSongPageText();
					if (content != null)
					{
						String subject = getResources().getString(R.string.app_name);
						subject += " :" + currentSong.artist ;
						EmailHelper.sendEmail(SongViewerActivity.this, subject, content);
					}
					else
					{
						toast = Toast.makeText(SongViewerActivity.this, activity.getString(R.string.songNotSendViaEmail), Toast.LENGTH_SHORT);
						toast.show();
					}
					break;
				}
				case R.id.songviewer_shareBut:
				{//Share the song
					try
					{
						// Failures while building or starting the share intent are only logged, so
						// the click then does nothing visible.
						shareSong();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					break;
				}
				case R.id.songviewerHomeBut:
					goBack();
					break;
			}
				
		}
	};

    /** Download listener for the WebView, downloads are ignored */
    DownloadListener downloadListener =  new DownloadListener() 
	{
	      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
	      {
	      }
	 };
	
	/**
	 * Loads the sheet image page into the WebView.
	 */
private void loadSheetHtml()
{
    // The template page holds the placeholder _image_, which is swapped for the sheet url below.
    String htmlsheet = readAssetText("sheetwebfiturl.html"); 
	String urlSheet = currentSong.url;
	// Only urls starting with http are shown; any other value leaves the wait message from
	// onCreate in the WebView.
	if (urlSheet != null && urlSheet.startsWith("http"))
	{
		Log.d("SongViewerActivity", " LoadPDFImageAsyncNew() sheetUrl " + currentSong.url);
		htmlsheet = htmlsheet.replace("_image_",currentSong.url); //replace the image placeholder with the sheet url
        // On API 29 and above the page is passed as Base64 data with an explicit UTF-8 charset
        // instead of with a base url.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
        {// above SDK 28 load the page as Base64 data
            Log.d("SongViewerActivity", "Loading WebView for greater than SDK 28");
            String encoded = Base64.encodeToString(htmlsheet.getBytes(), Base64.DEFAULT);
            webView.loadData(encoded, "text/html; charset=UTF-8", "base64");
        }
		else
            {
                // The base is everything before the last '/', so a url ending in /sheets/p1.png
                // gives a base ending in /sheets, against which relative references in the page
                // resolve.
                String baseURL = currentSong.url.substring(0, currentSong.url.lastIndexOf("/"));
                webView.loadDataWithBaseURL(baseURL, htmlsheet, "text/html", "utf-8", "");
            }
	}
	else
		Log.d("SongViewerActivity", " LoadPDFImageAsyncNew() sheetUrl does not start with http");
}

	/**
	 * Plays music if a license or free plays remain, otherwise offers the purchase
	 */
	private void checkMusicLicense()
	{//is license valid? or still free
		// The counter defaults to freeMusicLimit (50) when never saved. onPrepared lowers it by
		// one per play started without a license, so after 50 plays it reaches 0 and this check
		// falls through to the purchase dialog.
		int musicLicenseCount = AppUtils.getIntSetting(this, "freeMusicCount", freeMusicLimit);
		if(AppUtils.getBooleanSetting(this, "validMusicLicense", false) || musicLicenseCount > 0)
			playMusic();
		else
		{//ask user to purchase app
			// The dialog is built inside a runnable posted to the main-thread handler from
			// onCreate; if showing it throws, a toast reports the failure instead.
			handler.post(new Runnable() {

				@Override public void run() { try {
					AlertDialog.Builder builder = new AlertDialog.Builder(SongViewerActivity.this).setIcon(R.drawable.ic_icon_32x32).setTitle(activity.getString(R.string.noMusicLicense));
					String formatText = activity.getString(R.string.pleasePurchaseMsgWithPrice);
					// The shown price comes from a setting keyed by the product sku, falling back
					// to "$1" when none was stored.
					String price = AppUtils.getStringSetting(activity, musicProduct.sku, "$1");
					builder.setMessage(String.format(formatText, price)).setPositiveButton(activity.getString(R.string.Yes_), new DialogInterface.OnClickListener()
					{public void onClick(DialogInterface dialog, int id){Intent billing = new Intent(activity, InAppBillingActivity.class);
						// The extras pass the product together with the setting key and value
						// validMusicLicense = true, the same key this method and onPrepared read.
						billing.putExtra("Catalog", musicProduct);
						billing.putExtra("settingKey", "validMusicLicense");
						billing.putExtra("settingValue", true);
						startActivity(billing);//ask user to purchase app
					} }).setNegativeButton(R.string.Later, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int id){}});AlertDialog alert = builder.create();alert.show();

				} catch (Exception e) { Log.d("SongViewerActivity", "MusicLicensePurchase Showdialog failed: " + e.toString());
				Toast.makeText(SongViewerActivity.this, activity.getString(R.string.unableToActivateGoogleStore), Toast.LENGTH_LONG).show(); }}
			});//end handler.post(new Runnable()
		}
	}

/**Opens a stream from a url or from the assets */
private InputStream openStream(String url)
{
	InputStream xmlstream = null;
	// Values starting with http are fetched through AppUtils, and anything else is opened as an
	// asset path. An IOException is logged and leaves the result null, which callers must handle.
	if (url.startsWith("http"))	
	{
		try {
			xmlstream = AppUtils.openStream(url);
		} catch (IOException e) {
			Log.d("SongViewerActivity", "getInputStream - Error getting xml file: " + url);
			e.printStackTrace();
		}
	}
	else
	{
		try{
			xmlstream = getAssets().open(url);} catch (IOException e) { e.printStackTrace(); }
	}
		return xmlstream;
}
/**Builds the HTML for a song from its XML asset */
private String buildSongHtml(String xmlFileName)
   {
	String content = null;
	InputStream inputStream;
	try {
		// From the email button, the asset name is the song's number string.
		inputStream = getAssets().open(xmlFileName);
		StreamTextReplacer replacer = new StreamTextReplacer();
		// Line-break tags become the ~n marker before parsing and are turned back into <br/> for
		// each verse below, so the breaks pass through the parser as plain text.
		byte[] assetContent = replacer.readAndReplace(inputStream, "<br/>", "~n");
		if (assetContent == null)
			return null;
		
		ByteArrayInputStream stream = new ByteArrayInputStream(assetContent);
		SongXmlParser parser = new SongXmlParser(stream);
		ArrayList<SongData> songs = parser.parseSongs();
		stream.close();
		// Only the first parsed song is used; an empty song list or a song without verses leaves
		// content null.
		if (songs != null && songs.size() > 0)
		{
			Log.d("SongViewerActivity", "testActionXml List Song size: " + songs.size());
			SongData songData =	songs.get(0);
			StringBuffer songBuffer = new StringBuffer();
			songBuffer.append("<div align=\"center\">");
			songBuffer.append("<p><b>");
			songBuffer.append(songData.getTitle());
			songBuffer.append("</b></p>");
				ArrayList<String> entries = songData.getVerses();
				if (entries.size() > 0)
				{
					for (int i = 0; i < entries.size(); i++) 
					{
						String  savedString = entries.get(i);
						if (savedString.indexOf("~n") > -1)
							savedString = savedString.replaceAll("~n", "<br/>");
						// U+FFFD, the replacement character for undecodable input, is shown as an
						// apostrophe.
						if (savedString.indexOf("\ufffd") > -1)
							savedString = savedString.replaceAll("\ufffd", "'");
						// Each verse becomes its own paragraph headed by its 1-based number, e.g.
						// the third entry (i = 2) is labelled 3.
						songBuffer.append("<p><b>" + (i + 1) + "</b><br/>");
						songBuffer.append(savedString);
						songBuffer.append("</p>");
					}
					songBuffer.append("</div>");
					content = songBuffer.toString();
				}
			}
		} catch (IOException e) 
		{
			e.printStackTrace();
		} 
	return content;
   }
	
/** Prepare music from cache file */
private boolean prepareCachedMusic(String songName)
{
	boolean isCacheSuccess = false;
	// The cache file has the same name as the song's music file, so copyMidiFromAssets and later
	// plays share it.
	File cachedFile = new File(getCacheDir(), songName);
	FileInputStream aInputStream;
	try
	{
		aInputStream = new FileInputStream(cachedFile);
		try
		{
			// reset returns the player to its idle state, which setDataSource needs after any
			// earlier use of the same player.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(aInputStream.getFD());
			// Preparation is asynchronous: true here only means nothing threw, and playback itself
			// starts in onPrepared.
			mediaPlayer.prepareAsync();
			isCacheSuccess = true;
		}
		catch (Exception e) 
		{
			Log.d("SongViewerActivity", "reset media: " + e.toString());
		}
		try {
			// The stream is closed whether setting the data source succeeded or failed.
			aInputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	} catch (FileNotFoundException e){/*Ignore this error, cached file may not exist yet*/}
	return isCacheSuccess;
}

/**Plays a music file from the asset catalog by copying it to the cache first */
private void copyMidiFromAssets()
{
	// A file already cached by an earlier play is used directly, skipping the asset copy.
	if (prepareCachedMusic(currentSong.midiFileName)) return;
	AssetManager assets = getAssets();
	try {
		// Music assets are read from the mid/ folder under the same file name the cache uses.
		InputStream openstream = assets.open("mid/"+currentSong.midiFileName);
		if (openstream != null)
		{
			File outFile = new File(getCacheDir(), currentSong.midiFileName);
			FileOutputStream fOutstream;
			fOutstream = new FileOutputStream(outFile);
			try {
				AppUtils.copyStream(openstream, fOutstream);
				fOutstream.flush();
			} catch (IOException e) {
				// A partial copy is removed, or the cache would be tried first with it next time.
				outFile.delete();
				throw e;
			} finally {
				openstream.close();
				fOutstream.close();
			}
		}
		// After a successful copy the cached file is prepared; a false result here is only logged.
		if (prepareCachedMusic(currentSong.midiFileName)) return;
		Log.d("SongViewerActivity", "playMidiMusicFromAsset - There may have been some errors playing MIDI or copy from asset to cache.");
	} catch (IOException e) {
		e.printStackTrace();
	}
}

/**
 *  Displays the AdColony banner ads
 * @param adLayout layout that holds the banner, or null to use the native ads layout
 * @param showFacebook when true a missing ad resets the Facebook ads setting, otherwise the fallback banner is loaded
 */
private void showAdsBanner(LinearLayout adLayout,boolean showFacebook)
{
    // While SheetDownloader.showProgress is set no banner is requested, and the flag is checked
    // again when a filled ad arrives.
    if (SheetDownloader.showProgress)
    {
        Log.d("SongViewerActivity", "Ad license found exiting ");
        return;
    }
    // A null layout falls back to the native ads layout looked up in the current content view.
    final LinearLayout bannerLayout = (adLayout != null)? adLayout : findViewById(R.id.layout_home_native_ads);
    if (adColonyManager != null)
    {
        Log.d("SongViewerActivity", "AdColony banner call.");
        adColonyManager.setBannerContainer(bannerLayout);
        AdColonyAdViewListener adListener = new AdColonyAdViewListener() {
            @Override
            public void onRequestFilled(AdColonyAdView ad) {
                Log.d("SongViewerActivity", "AdColonyAdViewListener onRequestFilled zoneID: " + ad.getZoneId());
                if (bannerLayout != null && !SheetDownloader.showProgress)
                {
                    // Any earlier banner is removed so the container holds only the newest ad.
                    if (bannerLayout.getChildCount() > 0)
                    {
                        Log.d("SongViewerActivity", "Ads Layout, RemoveAllViews is being called.");
                        bannerLayout.removeAllViews();
                    }
                    bannerLayout.addView(ad);
                    bannerLayout.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onRequestNotFilled(AdColonyZone zone) {
                super.onRequestNotFilled(zone);
                Log.d("SongViewerActivity", "AdColony Banner onRequestNotFilled Not Filled zoneid: " + zone.getZoneID());
                // With showFacebook false, as setupAds passes it, an unfilled request falls back
                // to the IronSource banner in the same layout, which is told whether the app is
                // licensed.
                if (showFacebook){
                    Log.d("SongViewerActivity", "ShouldCallFB is " + showFacebook + " calling the setupFacebookAds method " );
                    try
                    {
                       // On this branch the preference is reset to false and no fallback banner is
                       // loaded.
                       AppUtils.setBooleanPreference(activity,  "HasShownFacebookADs", false);
                    }
                    catch (Exception e)
                    {
                        Log.d("SongViewerActivity", "Saving Settings HasShownFacebookAds failed. " + e.toString());
                    }
                }
                else
                    {
                        ironSourceHelper.setLicensed(isLicensed);
                        ironSourceHelper.loadBanner(bannerLayout, null);
                    }//end if..else
            }
        };
        // The listener may fire later; the return value of requestBanner only controls this log
        // line.
        if (adColonyManager.requestBanner(adListener))
            Log.d("SongViewerActivity", "AdColony ad request submitted.");
    }
}
	
/** Sets up the waveform visualizer for the media player */
private void setupVisualizer()
{
	try
	{
		// The tag marks the visualizer view, so a repeated setup does not add a second copy to the
		// container.
		String tag ="a tag";
		visualizerView = new WaveformView(this);
		// Height is 50 dp converted to pixels, e.g. 100 px at density 2.0; the width wraps its
		// content.
		visualizerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int)(getResources().getDisplayMetrics().density * 50.0F)));
	    LinearLayout container = findViewById(R.id.songviewerlayoutheadAds);//make visualization part of the ads
	    Log.d("SongViewerActivity", "VisualizerView added to layout....");
	    visualizerView.setTag(tag);
	    visualizerView.setForColor(Color.YELLOW);
	    View existingView = container.findViewWithTag(tag);
	    if (existingView == null)
	    	container.addView(visualizerView);
	    Log.d(tag, "Session Id: " + mediaPlayer.getAudioSessionId());
	    // The visualizer attaches to the player's audio session, so the MediaPlayer must already
	    // exist; this runs only from onPrepared's posted runnable, after playMusic created the
	    // player.
	    visualizer = new Visualizer(mediaPlayer.getAudioSessionId());
	    // Index 1 of the capture size range is its maximum, so the largest capture size the device
	    // allows is used.
	    visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
	    // Waveform capture is on and FFT capture off (the true and false flags), at half the
	    // maximum capture rate; each waveform buffer is handed to the view to draw.
	    visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener()
	    {
	        public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
	            visualizerView.setWaveform(bytes);
	        }
	        public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
	        } }, Visualizer.getMaxCaptureRate() / 2, true, false);}
	catch (Exception e)
	{
		Log.d("SongViewerActivity", "Exception while setting up the visualizer: " + e.toString());
	}
}
	
/**
 * Shares the app link and the song through a chooser
 */
private void shareSong()
{
    // The text is the first note plus one store link chosen by SheetDownloader.forceRedownload,
    // then a second note and the song's artist after the label Title.
    Intent shareIntent   = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    String msg = activity.getString(R.string.shareAppNote1);
    if (SheetDownloader.forceRedownload)
        msg+= "http://www.amazon.com/gp/mas/dl/android?p=com.allero.brinetix.sheetstunes&showAll=1";
    else msg+= "https://play.google.com/store/apps/details?id=" + getPackageName();
    String msgText = msg + "\n" + activity.getString(R.string.getThisSongNote2) + "\nTitle: " + currentSong.artist + "\n";
    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.shareItMsg));
    shareIntent.putExtra(Intent.EXTRA_TEXT, msgText);
    startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.shareVia)));
}

/** Goes back to the previous screen */
void goBack()
{
	try {
		// An IllegalStateException from onBackPressed becomes a toast instead of ending the app.
		onBackPressed();
	} catch (IllegalStateException e) {
		Toast.makeText(this, activity.getString(R.string.unableToGoBack), Toast.LENGTH_LONG).show();
	}
}

/** Load favorites file */
void loadFavorites()
{
	// Reloading reuses the same list object, cleared first, so repeated loads do not duplicate
	// entries.
	if(favorites == null)
		favorites = new ArrayList<Hymn>();
	else
		favorites.clear();
 	
	BufferedReader reader; 
	InputStream openstream;
	try {
		openstream = openFileInput(favoritesFile);
		reader =  new BufferedReader(new InputStreamReader(openstream));
		try {
			String line = reader.readLine();
			while (line != null) 
			{//Configure Hymn values from string
				// Each line holds title~subtitle~artist~number~lyrics followed by up to four
				// optional fields written by saveFavorites. Lines with fewer than four fields are
				// skipped, such as the single space written for an empty list.
				String[] values = line.split("~");
				
				if (values.length > 3)
				{
					Hymn song = new Hymn(); 
					song.favorite = true;
					song.title = values[0];
					song.subtitle = values[1];
					song.artist = values[2];
					song.number = values[3];
					if (values.length > 4) song.lyrics = values[4];
					if (values.length > 5)
					{
						// Optional fields carry no labels, so each position is classified by its
						// suffix; e.g. "T~S~A~N~L~x.mid~y.pdf" sets midiFileName to x.mid from
						// field 5 and source to y.pdf from field 6.
						if (values[5].endsWith("html"))
							song.fileName = values[5];						
						else if (values[5].endsWith("mid") || values[5].endsWith("mp3"))
							song.midiFileName = values[5];
						else if (values[5].endsWith("pdf"))
							song.source = values[5];
						else song.tags = values[5];
					}
					if (values.length > 6)
					{
						if (values[6].endsWith("mid") || values[6].endsWith("mp3"))
							song.midiFileName = values[6];
						else if (values[6].endsWith(".pdf"))
							song.source = values[6];
						else song.tags = values[6];
					}
					// In field 7 only an .mp3 suffix counts as music and a .pdf suffix as source;
					// any other value is kept as tags.
					if (values.length > 7)
					{
						if (values[7].endsWith(".mp3"))
							song.midiFileName = values[7];
						else if (values[7].endsWith(".pdf"))
							song.source = values[7];
						else song.tags = values[7];
					}	
					
					// A ninth field is read only when it ends in .pdf, the last slot saveFavorites
					// can fill.
					if (values.length > 8 && values[8].endsWith(".pdf"))
						song.source = values[8];
					
					favorites.add(song);//finally add the song to favorites
				}//end if len > 3
				line = reader.readLine();
			}//end while()
				
			reader.close();
		} catch (IOException e) { }
		openstream.close();
	} catch (FileNotFoundException e) {
		// A missing favorites file, as before the first save, leaves the list empty but usable.
		e.printStackTrace();
	} catch (IOException e) {
		e.printStackTrace();
	}
}


/** Read text from the asset or url provided
 * @param url asset path or http url of the file
 **/
String readAssetText(String url)
{
	String htmlAssetString = null;
	InputStream stream = null;
	try {
		
		// Nothing is read while no song is set; the toast then reports the failure and null is
		// returned.
		if (currentSong != null)
		{
			Log.d("SongViewerActivity", "Loading file from asset:" + currentSong.number);
            stream = openStream(url);
			// Lines are joined without separators, so the returned text has no line breaks; the
			// input is decoded as UTF-8.
			BufferedReader reader =  new BufferedReader(new InputStreamReader(stream, "utf8"));
			String line = reader.readLine();
			StringBuffer songBookText = new StringBuffer(); 
			while (line != null)
			{
				songBookText.append(line);
				line = reader.readLine();
			}
			reader.close();
			stream.close();
			htmlAssetString = songBookText.toString();
		}
		else
		{
			Log.d("SongViewerActivity", "File not found. " + url);
			Toast.makeText(activity, "Sorry, I cannot get this Song to you.", Toast.LENGTH_SHORT).show();
		}
	} catch (IOException e) {
		e.printStackTrace();
	}
	return htmlAssetString;
}


/** Reads the text of a single song page from the assets
 * 
 **/
String readSongPageText()
{
	String htmlString = null;
	InputStream inputStream;
	try {
		
		if (currentSong != null)
		{
			Log.d("SongViewerActivity", "loadSongBook Loading file from asset:" + currentSong.number);
			// The asset path is the song's number string.
			inputStream = getAssets().open(currentSong.number);
			BufferedReader reader =  new BufferedReader(new InputStreamReader(inputStream, "utf8"));
			String line = reader.readLine();
			StringBuffer songBookText = new StringBuffer(); 
			while (line != null){
				songBookText.append(line );
				line = reader.readLine();
			}
			reader.close();
			inputStream.close();
			htmlString = songBookText.toString();
		}
		else
		{
			Log.d("SongViewerActivity", "loadSongPage File not found. " + currentSong.number);
			Toast.makeText(this, "Sorry, I cannot get this Song to you.", Toast.LENGTH_SHORT).show();
		}
	} catch (IOException e) {
		e.printStackTrace();
	}
	
	return htmlString;
}

@Override public void onBackPressed()
{
	// Only the list in memory is emptied here; the file on disk keeps the saved favorites.
	if(favorites != null)
		favorites.clear();
	
	//report the pending favorite change to the caller
	Intent data = new Intent().setAction(pendingAction);
	// Result code 1 carries an intent whose action is "", "add" or "remove", the last favorite
	// change made on this screen.
	setResult(1, data);
	super.onBackPressed();
}

/**
 * Called when playback completes
 */
@Override public void onCompletion(MediaPlayer mp)
{
	Log.d("SongViewerActivity", "onCompletion - Media Player Completed....");
	// Clearing the flag lets the next play click start the song again instead of stopping it.
	isPlaying = false;
	// The visualizer is only disabled here, not released, so onPrepared can enable the same
	// instance on the next play.
	if (visualizer != null) visualizer.setEnabled(false);
	if (visualizerView != null) visualizerView.setVisibility(View.GONE);
}

@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.songviewerlayout);
		// Created while onCreate runs on the main thread, the handler posts back to that thread;
		// the dialog and visualizer work later go through it.
		handler = new Handler();
		this.activity = this;
        adsManager = new SheetDownloader(this);
		adColonyManager = new AdColonyHelper(this);
        ironSourceHelper = new IronSourceAdsHelper(this, "YOUR_APP_KEY");
		webView = findViewById(R.id.songviewerWebView1);
		facebookMessage = getString(R.string.facebook_defaultmsg);
		String html = "<b>Attempting to load song, please Wait...</b>";
		// A wait message is shown first; loadSheetHtml at the end of onCreate replaces it when the
		// song has an http sheet url.
		webView.loadData(html, contentType, encoding);

		Intent data = getIntent();
		Bundle songBook = data.getExtras();
		// The launching intent must carry a Hymn under the key SongBook, because the rest of the
		// activity reads currentSong without checking it.
		currentSong = (Hymn)songBook.getSerializable("SongBook");
		isFavorite = currentSong.favorite;
		favoritesFile = getResources().getString(R.string.favorityFile);
		titleView = findViewById(R.id.SongViewer_SongTitle);// Song title
		titleView.setText(currentSong.title + " - " + currentSong.artist);
		/*touch feedback non-gesture section */
		favButton = findViewById(R.id.SongViewer_imgButAddToFav); // Add and remove a song to favorites
		favButton.setOnClickListener(buttonClickListener);
		if (isFavorite)
			favButton.setImageResource(R.drawable.favselectedbw);

		homeButton = findViewById(R.id.songviewerHomeBut);
		if (homeButton != null)
		{
	   	  	// The home and email buttons get the click listener but stay hidden.
	   	  	homeButton.setVisibility(View.GONE);
			homeButton.setOnClickListener(buttonClickListener);
		}

		ImageButton sendButton = findViewById(R.id.songViewer_SendEmailBut);
		if (sendButton != null)
		{
			sendButton.setOnClickListener(buttonClickListener);
			sendButton.setVisibility(View.GONE);
		}
		ImageButton shareButton = findViewById(R.id.songviewer_shareBut);
		shareButton.setOnClickListener(buttonClickListener);
		
		ImageButton playButton = findViewById(R.id.imgPlayMusic);//set the click listener
		if (playButton != null)
		{
			// The play button appears only for songs whose music file name is longer than three
			// characters.
			if (currentSong.midiFileName != null && currentSong.midiFileName.length() > 3)
				playButton.setOnClickListener(buttonClickListener);
			else
				playButton.setVisibility(View.GONE);
		}
		
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		// Ads are set up 5 seconds after creation, unless onDestroy cancels it first. Any exception
		// there is ignored so it cannot stop the viewer.
		handler.postDelayed(adsSetup = new Runnable() 
        {
             public void run() 
             {  try 
                {
            	 	setupAds();
                }catch (Exception e)
                {
                }
             }
        }, 5000); //miliseconds delay before setting up the ads

		loadSheetHtml();
		
		// The wake lock taken here is released in onDestroy.
		AppUtils.acquireWakeLock(this);
	}
	
	/**Override context menu */
	@Override public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {

	    super.onCreateContextMenu(menu, v, menuInfo);
	}


	@Override public void onDestroy()
	{
		if (amazonAd != null) {
            amazonAd.removeAllViews();
		    amazonAd.destroy();
			amazonAd = null;
		}
		AppUtils.releaseWakeLock();
		// Cancelling the delayed ad setup keeps it from running after the activity is gone.
		handler.removeCallbacks(adsSetup);
		activity = null;
		// The visualizer and the player are released here, whether playing or not.
		if (visualizer != null) visualizer.release();
		if (mediaPlayer != null)
		 {
		   try
		   {
			  // Reset and release run inside a try, so a player in an unexpected state cannot stop
			  // the rest of the teardown.
			  mediaPlayer.reset();
		      mediaPlayer.release();
		   }
		   catch(Exception e)
		   {
		      e.printStackTrace();
		   }
		 }
		if (adColonyManager != null)
	    adColonyManager.destroyBanner();
        if (ironSourceHelper != null){
            ironSourceHelper.destroy();
        }
		super.onDestroy();
	}

	@Override protected void onPause()
	{
        super.onPause();
		if (ironSourceHelper != null){
            ironSourceHelper.pauseAds(this);
        }
	}
	
	@Override protected void onResume() 
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// The license flag is refreshed on every resume. Because the first onResume runs before
		// the 5 second ad delay ends, setupAds sees the current value, and the static
		// forceLicensed overrides the stored one.
		isLicensed = settings.getBoolean("islicensed", false);
		if (SongViewerActivity.forceLicensed)  isLicensed = true;
        if (ironSourceHelper != null){
            ironSourceHelper.resumeAds(this);
        }
		super.onResume();
	}

	@Override protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
	
	@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override public void onStart() {
		super.onStart();
	}
	
	@Override protected void onStop() {
		Log.d("SongViewerActivity", "onStop()");
		super.onStop();
	}

	/**@param mp the MediaPlayer that is ready for playback
	 Called when the media file is ready for playback.
	 */
	@Override public void onPrepared(MediaPlayer mp)
	{
		// Playback starts as soon as preparation ends, for each of the three sources playMusic
		// uses.
		mp.start();
		isPlaying = true;	
		Log.d("SongViewerActivity", "onPrepared - Music is about to play?!");
		// Each play started without a purchased license uses one free play, e.g. a stored 50
		// becomes 49.
		if (!AppUtils.getBooleanSetting(this, "validMusicLicense", false))
		{
			int musicLicenseCount = AppUtils.getIntSetting(this, "freeMusicCount", freeMusicLimit);
			musicLicenseCount -= 1;
			AppUtils.setIntPreference(this,  "freeMusicCount", musicLicenseCount);
			Log.d("SongViewerActivity", "onPrepared Music count reduced to: " + musicLicenseCount);
		}
		// Visualizer work is posted to the main handler; the visualizer is created on the first
		// play and reused after that.
		handler.post(new Runnable() {
			@Override public void run() {
				if (visualizer == null)
					setupVisualizer();
				if (visualizerView != null)
					visualizerView.setVisibility(View.VISIBLE);
				if (visualizer != null)
					visualizer.setEnabled(true);
			}
		});
	}

	/** Plays or stops the music of the sheet, streaming, downloading or reading it from the assets */
	void playMusic()
	{
        // Only music file names longer than two characters are handled. The method toggles: it
        // starts a play when nothing is playing and otherwise stops and resets.
        if (currentSong.midiFileName != null && currentSong.midiFileName.length() > 2)
        {
            if (mediaPlayer == null) 
            {
                mediaPlayer = new MediaPlayer();
                
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnPreparedListener(this);
            }
            // Both the flag and the player are checked, since isPlaying turns true before
            // asynchronous preparation ends and the player reports playing only after start.
            if (!isPlaying && !mediaPlayer.isPlaying()) 
            {
				mediaPlayer.reset();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                try
                {
                    // An .mp3 name, url or not, is handed to the player as is and prepared
                    // asynchronously; the connectivity check only shows a message and does not
                    // stop the attempt.
                    if (currentSong.midiFileName.toLowerCase().endsWith(".mp3") && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
					{
                        if (!AppUtils.isOnline(activity)) AppUtils.showMessage(activity.getString(R.string.noInternetDetectedMsg), activity);
                        mediaPlayer.setDataSource(currentSong.midiFileName);
                        mediaPlayer.prepareAsync();
                        Toast.makeText(SongViewerActivity.this, getString(R.string.pleaseWaitMusicStartSoon) + "...", Toast.LENGTH_LONG).show();
                    }
                    else if (currentSong.midiFileName.startsWith("http"))
					{
                        // Other http files go through AppUtils.playCachedMedia on a background
                        // thread, cached under the url's last path segment, e.g. a url ending in
                        // /music/a.mid is cached as a.mid.
                        if (!AppUtils.isOnline(activity)) AppUtils.showMessage(activity.getString(R.string.noInternetDetectedMsg), activity);
                        new Thread(new Runnable() {
                            public void run() {
                                String cachedMedia = currentSong.midiFileName.substring(currentSong.midiFileName.lastIndexOf("/") + 1);
                                AppUtils.playCachedMedia(SongViewerActivity.this, currentSong.midiFileName, mediaPlayer, cachedMedia);
                            }
                        }).start();
					}
                    else//We are getting MIDI or a temp mp3 file from asset directly
                        copyMidiFromAssets();
                    // The flag is set before playback really starts, so a second click stops the
                    // pending play.
                    isPlaying = true;
                } catch (IllegalArgumentException e)
                {
                    isPlaying = false;
                    e.printStackTrace();
                } catch (IllegalStateException e)
                {
                    Toast.makeText(SongViewerActivity.this, "There is problem playing audio, please press back and try again.", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                } catch (IOException e)
                {
                    e.printStackTrace();
                    isPlaying = false;
                    Toast.makeText(SongViewerActivity.this, "There is problem playing audio, please press back and try again.", Toast.LENGTH_LONG).show();
                }
            } else
                {
                    // Stop followed by reset leaves the player idle, ready for the reset and new
                    // data source on the next start.
                    mediaPlayer.stop();
					mediaPlayer.reset();
                    isPlaying = false;
                }
        }
		Log.d("SongViewerActivity", "playMusic -About to play: " + currentSong.midiFileName);
	}

	/** Save favorites file */
	void saveFavorites()
	{
		OutputStream outStream;
		PrintWriter writer;
		try {
			// MODE_PRIVATE replaces the whole file each time, so the file always holds the list as
			// it was at the last save.
			outStream = openFileOutput(favoritesFile, MODE_PRIVATE);
			writer = new PrintWriter(outStream);
			
			// An empty list writes a single space, which loadFavorites reads as one line with too
			// few fields and skips.
			if (favorites.size() > 0)
			{
				for(Iterator<Hymn> i = favorites.iterator(); i.hasNext();)
				{
					Hymn hymn = i.next();
					// The field order must match loadFavorites: the five fixed fields, then
					// fileName, midiFileName, tags and source. Each optional field is written only
					// when long enough (tags over one character, the others over two), so a
					// missing field leaves no empty slot.
					String songline = hymn.title+ "~" + hymn.subtitle + "~" + hymn.artist + "~" + hymn.number + "~" + hymn.lyrics;
					if (hymn.fileName != null && hymn.fileName.length() > 2) songline += "~" + hymn.fileName;
					if (hymn.midiFileName != null && hymn.midiFileName.length() > 2) songline += "~" + hymn.midiFileName;
					if (hymn.tags != null && hymn.tags.length() > 1) songline += "~" + hymn.tags;
					if (hymn.source != null && hymn.source.length() > 2) songline += "~" + hymn.source;
					Log.d("SongViewerActivity", "saveFavorites - line: " + songline);
					writer.write(songline + "\n");
				}
			}
			else 
				writer.write(" ");
			writer.flush();
			writer.close();
			outStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}
	
	void setupAds()
	{
	   // Licensed users get no ads; isLicensed was read in onResume.
	   if (isLicensed) 
	   { 
		   Log.d("SongViewerActivity", "IsLicensed is true exiting");
		   return;	
	   } 
       final LinearLayout adSection = findViewById(R.id.songviewerlayoutheadAds);
	   // SheetDownloader.forceRedownload selects the Amazon banner; otherwise AdColony is tried
	   // with the IronSource fallback.
	   if (SheetDownloader.forceRedownload)
	   {
		   Log.d("SongViewerActivity", "setAdView Setting up Amazon Ads...");
		   amazonAd = AmazonAdsHelper.createAmazonBanner(adSection, this);
		   if (amazonAd != null)
		   {
			   {
				   // The section is made visible right after the banner is created and again when
				   // an ad loads; the other listener methods only log.
				   adSection.setVisibility(View.VISIBLE);
				   amazonAd.setListener(new AdListener() {
                       @Override public void onAdLoaded(Ad ad, AdProperties adProperties) {
						adSection.setVisibility(View.VISIBLE);
						Log.d("SongViewerActivity", "AmazonAds onAdLoaded " + adProperties.getAdType().name());}

                       @Override public void onAdCollapsed(Ad ad) {
						Log.d("SongViewerActivity", "AmazonAds onAdCollapsed");}

                       @Override public void onAdExpanded(Ad ad) {
						Log.d("SongViewerActivity", "AmazonAds  onAdExpanded");}

                       @Override public void onAdFailedToLoad(Ad ad, AdError adError){
						Log.d("SongViewerActivity", "AmazonAds onAdFailedToLoad " + adError.getMessage());
						}

                       @Override public void onAdDismissed(Ad ad) {
						Log.d("SongViewerActivity", "AmazonAds onAdDismissed");}
                   });
			   }
		   }
	   }
	   else
	   {
		   // The AdColony helper is given SheetDownloader.showProgress as its licensed state, the
		   // same flag showAdsBanner checks before requesting.
		   adColonyManager.setLicensed(SheetDownloader.showProgress);
			showAdsBanner(adSection, false);
	   }
	}
	
}
