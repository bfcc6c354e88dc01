/*
 * Shows the songs of one source as a list and opens a chosen song in MusicSheetViewerActivity.
 * onCreate takes the list straight from the intent when the intent carries search results.
 * Otherwise configureActivity loads it on a worker thread from the favorites file, an asset folder
 * or the HymnBook database, chosen by bookId and selectedBook, and then posts the adapter setup
 * back through handler. A search runs SearchTask over songList and flattens each hit into a "~"
 * string; a single hit opens directly and several hits show a picker, with parseSongItem turning
 * the strings back into Hymn objects. songList, songAdapter, searchQuery and pendingExtraQuery are
 * shared by the UI thread, the loader thread and the task.
 */
package com.allero.brinetix.sheetstunes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

import app.download.AppUtils;
import app.download.StorageManager;
import app.brinetix.Hymn;
import app.brinetix.HymnBook;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.allero.brinetix.sheetstunes.ads.SheetDownloader;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Lists the songs of one book, favorites file, asset folder or search result, and opens the chosen
 * song in MusicSheetViewerActivity.
 */
public class SongPickerActivity extends Activity {
	/**
	 * Attached to the autocomplete field, whose adapter is built over songList, so the picked
	 * suggestion casts directly to Hymn. Any failure during the cast or the launch is printed and
	 * otherwise ignored.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			Log.d("onItemClick", " arg0: " + parent.toString() + " arg2: " + position);

			try{
		        Hymn song = (Hymn) parent.getItemAtPosition(position);
			    Log.d("onItemClick", "Item: " + song.artist);

			    startSongViewer(song);
				
			}catch (Exception e) {
				e.printStackTrace();
			}
			 
		}		    	
    };
	
	ImageButton backButton;
	ImageButton sortNumButton;
	ImageButton sortAlphaButton;
	TextView statusText;
	Toast toast;
	/**
	 * The songs for the current source. It is null until some load fills it, and each load
	 * replaces or clears it. The sort actions test it for null before touching songAdapter.
	 */
	ArrayList<Hymn> songList;
	SongListAdapter songAdapter;
    private ListView listView;
    final String listFileName = "list.txt";
    /**
     * bookId and bookTitle come from the number and artist of the "praiseitem" extra. bookId picks
     * the loader in configureActivity and is passed to the viewer as "activebook".
     */
    String bookTitle, bookId;
    String favoritesFileName;
	/**
	 * Passed to every SongListAdapter this activity builds.
	 */
	private Integer[] iconIds = {R.mipmap.ic_launcher_sntb};
	/**
	 * Created in onCreate on the UI thread, so runnables posted from the loader thread run on the
	 * UI thread.
	 */
	Handler handler;
	/**
	 * The "praiseitem" from the intent. A lyrics value of "folder" selects asset-folder loading, a
	 * non-null source shows the download button, and the object itself is handed to the database
	 * reader and the downloader.
	 */
	Hymn selectedBook = null;
	Activity activity = null;
	/**
	 * Set by searchSongs before the task starts, so that onPreExecute can put the query into the
	 * dialog message.
	 */
	String searchQuery = null;

	/**
	 * These fixed URIs are read only by onStop when it ends the indexing action. onStart builds
	 * its own per-title locals with the same names.
	 */
	static final Uri deepLinkUri = Uri.parse("android-app://com.allero.brinetix.sheetstunes/http/www.hymnsite.example/sheetstunes");
	static final Uri webUri = Uri.parse("http://www.hymnsite.example/sheetstunes/");
	/**
	 * onStart and onStop do nothing while this is null.
	 */
	private GoogleApiClient appIndexClient;


	/**
	 * Value of the "extra" intent extra. It is consumed once, by the loader's UI runnable after
	 * the list adapter is set.
	 */
	String pendingExtraQuery = null;

    private static String logTag = "SongPickerActivity";

    /**
     * Reads the item from the list view's own adapter, so after a sort the tapped position maps to
     * the reordered song.
     */
    AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Hymn item =(Hymn) listView.getAdapter().getItem(position);
			startSongViewer(item);
		}

	};
	

	AutoCompleteTextView searchText;

	/**
	 * One listener for all toolbar buttons, dispatching on the view id.
	 */
	View.OnClickListener buttonClickListener = new View.OnClickListener(){
		private void processSortByAlpha() {
			// A null songList means no load has filled the list yet, so a toast is shown instead
			// of sorting.
			if (songList == null){
				toast = Toast.makeText(SongPickerActivity.this, activity.getString(R.string.noItemInListToSortBy), Toast.LENGTH_LONG);
				toast.show();
				return;
			}

			// Sorts the adapter's list in place with TitleComparator and notifies the adapter so
			// the rows redraw. An empty list is left alone, and a sort failure is only logged.
			if (songAdapter != null && songAdapter.getSongs().size() >=1)
			{
				try{
				Collections.sort(songAdapter.getSongs(), new TitleComparator());
				songAdapter.notifyDataSetChanged();
				} catch (Exception fx)
				{
					Log.d("processSortByAlpha", "Error is sorting", fx);
				}
			}

		}

		private void processSortByNum() {
			if (songList == null) {
				toast = Toast.makeText(SongPickerActivity.this, activity.getString(R.string.noItemInListToSortBy), Toast.LENGTH_LONG);
				toast.show();
				return;
			}
			
			if (songAdapter != null && songAdapter.getSongs().size() >=1)
			{
				try{
				// Same as the title sort, but ordered by PraiseNumberComparator.
				Collections.sort(songAdapter.getSongs(), new PraiseNumberComparator());
				songAdapter.notifyDataSetChanged();
				}catch (Exception fx){
					Log.d("processSortByNum", "Error is sorting", fx);
				}
			}				
		}
		
		public void onClick(View v) {
			Intent i;
			switch (v.getId()) {
			case R.id.ImgButSortAlpha:
				processSortByAlpha();
				break;
			case R.id.ImgButSortNum:
				processSortByNum();
				break;
			case R.id.ImgButBack:
				onBackPressed();
				break;
			case R.id.imageButAbout:
				try{
				i = new Intent(SongPickerActivity.this, AboutActivity.class);
				startActivity(i);
				}catch (Exception fx){}
				break;
			case R.id.imgButExit:
				// setupButtons attaches this listener to the download button only when
				// selectedBook.source is set. The toast showing that source appears only while
				// SheetDownloader.showErrorToasts is on.
				if (selectedBook != null && SheetDownloader.showErrorToasts)
					Toast.makeText(activity, "Zip Url: " +selectedBook.source, Toast.LENGTH_LONG).show();
				checkAndDownloadSheets();
				break;
			case R.id.SongPicker_imgButSearch:
				LinearLayout layout = activity.findViewById(R.id.SongPickerLayoutGotoNumber);
				if (layout != null)
				{
					// isShown is false when the panel or any of its ancestors is hidden, so a
					// visible panel goes GONE and a hidden one becomes VISIBLE.
					int value = layout.isShown()?View.GONE:View.VISIBLE;
					layout.setVisibility(value);
				}
					
				break;
			case R.id.imgDelete:
				// Clears the autocomplete search field.
				TextView txt = findViewById(R.id.songPicker_autoCompleteTxt);
				if (txt!=null){
					txt.setText("");
				}
				
				
				break;
			}
		}		
	};
	ProgressDialog progressDialog;

	/**
	 * Searches songList off the UI thread. A null result means there was no list or no match; one
	 * match opens the viewer directly, and two or more show a picker whose title carries the
	 * count, for example "2".
	 */
	private class SearchTask extends AsyncTask<String, Void, ArrayList<String>> {
		
		@Override
		protected ArrayList<String> doInBackground(String... params) {
			if (songList == null || songList.size() < 1){
				return null;
			}
			
			// The caller passes exactly one query string. Trimming means surrounding spaces do not
			// affect AppUtils.matchesLoosely.
			String query = params[0].trim();
			ArrayList<String> resultBooks = new ArrayList<String>();
			for (Hymn item : songList) {
				// Matching is done against each song's toString, not against any single field.
				if (AppUtils.matchesLoosely(item.toString(), query)) {
					// Each hit is flattened into "~"-separated fields in the order parseSongItem
					// reads them: number, artist, title, lyrics, category, notes, fileName and url
					// (empty when not set), then the sheet.
					String res = item.number + "~" + item.artist + "~"
							+ item.title + "~" + item.lyrics + "~"
							+ item.category + "~" + item.notes
							+ "~" + (item.fileName != null ? item.fileName : "")
							+ "~" + (item.url != null ? item.url : "")
							+ "~" + item.subtitle;
					resultBooks.add(res);
				}
			}

			if (resultBooks.size() < 1) {
				return null;
			}
			return resultBooks;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			// The dialog from onPreExecute is dismissed before the result is handled, so it also
			// closes when nothing was found.
			if (progressDialog!=null){
				progressDialog.cancel();
				progressDialog = null;
			}
			searchQuery = null;
			if (result != null) {
				// doInBackground returns null for zero hits and never an empty list, so get(0) in
				// the else branch always has an element.
				if (result.size() > 1) {
					String books[] = new String[result.size()];
					result.toArray(books);
					showSearchResults(books, searchQuery);
				} else {
					String book = result.get(0);
					openSongFromString(book);
				}
			} else {
				AppUtils.showTitledAlert(activity.getString(R.string.notFound),
						activity.getString(R.string.searchNotFound),
						activity);
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The message ends with the query, or with a generic phrase when searchQuery is null.
			progressDialog = ProgressDialog.show(activity,
					activity.getString(R.string.searchingDlgTitle),
					activity.getString(R.string.searchingDlgMsg) + (searchQuery==null?activity.getString(R.string.yourLyric):(" "+searchQuery)));

		}

	}
	
	/**
	 * Each dialog row is labelled with the second "~" field of its string, which is the artist
	 * field in SearchTask's order. The full string is kept per row, so a tap reparses exactly the
	 * chosen hit.
	 */
	void showSearchResults(final String []results, String query){
		String[] booktitles = new String[results.length];
		for (int i = 0; i < results.length; i++) {
			String []fields = results[i].split("~");
			booktitles[i] = fields[1];
		}
		
		new AlertDialog.Builder(activity)
	    .setTitle(activity.getString(R.string.found) + " " + results.length  +" " +activity.getString(R.string.wordSong))
	    .setItems(booktitles, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	String item = results[which];
	        	openSongFromString(item);
	        }
	    }).create().show();
	}

	/**
	 * Turns one encoded search hit back into a Hymn and opens it in the viewer.
	 */
	private void openSongFromString(String item) {
		Hymn song = parseSongItem(item);
		startSongViewer(song);		 
	}

	/**
	 * Inverse of the SearchTask encoding. At least six "~" fields are required or the array access
	 * throws; trailing empty fields are kept, empty fileName and url fields stay unset, and field 8
	 * is kept as subtitle only when it ends in ".pdf".
	 */
	private Hymn parseSongItem(String item) {
		Hymn song = new Hymn();
		
		 String[] arr = item.split("~", -1);
		   song.number = arr[0];
		   song.artist = arr[1];
		   song.title = arr[2];
		   song.lyrics = arr[3];			   
		   song.category = arr[4];
		   song.notes = arr[5];
		   // A string with exactly six fields leaves fileName, url and subtitle unset.
		   if (arr.length >6){
			    if (arr[6].length() > 0)
				   song.fileName = arr[6];
			    if (arr.length > 7 && arr[7].length() > 0){
				   song.url = arr[7];
			    }
			    if (arr.length>8 && arr[8].endsWith(".pdf"))
			    {
			    	song.subtitle  = arr[8];
			    }
			    
		   }
		return song;
	}

	/**
	 * Derives a first-page image path from the sheet path in subtitle and stores it in rating
	 * before launching the viewer with the song and bookId. For example, "pdfs/a.pdf" becomes
	 * "pdf_images/a_001.jpg". Every occurrence is replaced, not only the first. Any failure,
	 * including a null item, is logged and no viewer starts.
	 */
	private void startSongViewer(Hymn item) {
		try{
		String sheetPath = item.subtitle;
		// A path of length 0 or 1 is not rewritten, and rating keeps whatever value it already
		// had.
		if (sheetPath !=null && sheetPath.length() > 1){
			sheetPath = sheetPath.replace("pdfs", "pdf_images").replace(".pdf", "_001.jpg");
			item.rating = sheetPath;
		}

			android.util.Log.d("activateSongRead", "after rewritePdfToJpgUr :" + item.rating);

		   Intent  i = new Intent(SongPickerActivity.this, MusicSheetViewerActivity.class);
		   i.putExtra("SongBook", item);
		   i.putExtra("activebook", bookId);		   		   
		   // onActivityResult ignores the request code and reacts only to the returned intent's
		   // action.
		   startActivityForResult(i, 0);
		}
		catch (Exception ex)
		{
			android.util.Log.d("activateSongReader", "exception during attempt to activate: " + ex.toString());
		}
	}

	/**
	 * Does nothing without a bookId. Otherwise it sets the status line at once and loads songList
	 * on a new thread. It then posts two runnables to handler: one sets the autocomplete adapter
	 * (skipped when disableAutoCompleSearch is true), the other sets the list adapter and runs any
	 * pending query. Each call starts a new thread, and onActivityResult calls it again to refresh
	 * favorites.
	 */
	void configureActivity()
	{
		if (bookId==null){
			return;
		}
		
		statusText.setText(" "+activity.getString(R.string.activeBookTitle) + " "+ bookTitle);
		
		Runnable loader = new Runnable(){
			public void run(){
				// The branches are tested in this order, all case-insensitive: "favorites",
				// "songs", then an asset folder when selectedBook.lyrics is "folder", and
				// otherwise the database.
				if (bookId.equalsIgnoreCase("favorites")){
					loadFavorites();
				}else
					if (bookId.equalsIgnoreCase("songs")){
					loadContemporarySongs();
					}else
					{ //Book not favorite, nor contemporary
						if (selectedBook != null && selectedBook.lyrics != null &&
								selectedBook.lyrics.equalsIgnoreCase("folder")){
							Log.d("configureActivityAsync", "Here to process folder based...");
							// The folder is the asset directory named by bookId. Names must
							// contain ".txt", and each song gets "Perfect mix" as tags and notes
							// and "txt" as lyrics.
							loadSongsFromFolder(bookId, ".txt", "Perfect mix", "txt");
						}else{
							loadSongsFromDatabase();
						}
					}

				// Loaders that find nothing leave songList as it was, so null here means nothing
				// was ever loaded and no adapter is set.
				if (songList != null){
					
					if (searchText != null){
						handler.post(new Runnable(){
								public void run(){
									ArrayAdapter<Hymn> adapter = new ArrayAdapter<Hymn>(SongPickerActivity.this, //meaning activity
											   android.R.layout.simple_dropdown_item_1line,
											   songList);
									if (!AppUtils.getBooleanSetting(activity, "disableAutoCompleSearch", false)){
									searchText.setAdapter(adapter);
									}
								}
						});
					}
					
					handler.post(new Runnable(){
						@Override
						public void run() {
							songAdapter = new SongListAdapter(SongPickerActivity.this, iconIds, songList);
							if (listView == null){
								listView =  findViewById(R.id.listView1);
							}
							listView.setAdapter(songAdapter);
							listView.setOnItemClickListener(listItemClickListener);

							// The intent's query runs only after the list adapter exists, because
							// SearchTask searches songList. Underscores become spaces first; for
							// example, "a_b" becomes "a b".
							String query = pendingExtraQuery;
							if (query != null){
								try {
									query = query.replaceAll("_"," ");
									Log.d("AppIndexing", "Abut to call search with: " + query);
									searchSongs(query);
									// Cleared only after searchSongs returns without throwing.
									pendingExtraQuery = null;
								}catch (Exception ex){
									Log.d("AppIndexing", "searching for Extra failed " + ex.toString()); //we want to avoid throwing here
								}
							}else{
								Log.d("AppIndexing", "is Extra null... it evaluated to null?!");
							}
							}					
					});
				}else{
					Log.d("ListIsNull", "List should not be null, post a msg");
				}
			}
		};
			
		Thread thread = new Thread(loader);
		thread.start();
		
	}

	/**
	 * Builds one Hymn per asset in location. number is the asset path, artist is the name up to
	 * endTagName, and title is a running index. For example, the first entry "x/Song.txt" with
	 * ".txt" gives artist "Song" and title "0". A name without endTagName makes indexOf return -1
	 * and substring throw, so that entry is skipped and count does not advance.
	 */
	void loadSongsFromFolder(String location, String endTagName, String defaultTag, String defaultType){
		try {
			String []contents = getAssets().list(location);

			// An empty folder returns before songList is replaced, so the previous list stays.
			if (contents.length <= 0){
				return;
			}
			songList = new ArrayList<Hymn>();
			int count = 0;

				for (String content : contents){
					try{
						 Hymn book = new Hymn();
						
						 book.number = location +"/" +content;
						 book.artist = content.substring(0, content.indexOf(endTagName));
						 book.tags = defaultTag;
					  	 book.notes = defaultTag;
					  	 book.lyrics = defaultType;
					  	 book.title = Integer.toString(count);
					  	 songList.add(book);					  			  	 
						 count++;
					}catch (Exception fx){
						Log.d(logTag, "initializeSongFromFolder() Exception: "+fx.toString());
					}
				}
			
			Log.d(logTag, "initializeSongFromFolder() Song count: "+count);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Works like loadSongsFromFolder with ".xml" and the notes "Contemporary Songs", but there is
	 * no per-entry catch, so every asset name in the bookId folder must contain ".xml".
	 */
	void loadContemporarySongs() {
		try {
			String [] contents = getAssets().list(bookId);
			if (contents.length > 0){
				songList = new ArrayList<Hymn>();
				int count = 0;

				for (String content : contents){
					 Hymn book = new Hymn();
					
					 book.number = bookId +"/" +content;
					 book.artist = content.substring(0, content.indexOf(".xml"));
					 book.notes = "Contemporary Songs";
					 book.tags = book.notes;
				  	 book.lyrics = "xml";
				  	 book.title = Integer.toString(count);
				  	 songList.add(book);					  			  	 
					 count++;
				}
			
				Log.d("initializeContemporarySongList", "Song count: "+count);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Reads favoritesFileName from app-private storage, one song per line as "~" fields: title,
	 * notes, artist and number, then optional lyrics and up to four more fields routed by suffix.
	 * Lines with fewer than four fields are skipped. songList is emptied first, so a missing file
	 * leaves an empty, non-null list.
	 */
	void loadFavorites() {
		if (songList==null){
			songList = new ArrayList<Hymn>();
		}else{
			songList.clear();
		}

		InputStream input;

		BufferedReader br;
		try {
			input = this.openFileInput(favoritesFileName);
			br = new BufferedReader(new InputStreamReader(input));
		} catch (FileNotFoundException e) {			
			e.printStackTrace();
			return;
		}

		try {
			String line = null;
			while ((line=br.readLine()) !=null) {
				String[] fields = line.split("~");
				if(fields.length > 3){
					Hymn praiseBook = new Hymn();
					praiseBook.favorite = true;
					praiseBook.title = fields[0];
				    praiseBook.notes = fields[1];
				    praiseBook.artist = fields[2];
				    praiseBook.number = fields[3];
				    if (fields.length > 4){
				    	praiseBook.lyrics = fields[4];
				    }
				    if (fields.length > 5){
				    	// Field 5 is routed by suffix: html goes to fileName, mid or mp3 to url,
				    	// pdf to subtitle, and anything else to tags. Later fields overwrite
				    	// earlier ones that target the same member; for example, a pdf in both
				    	// field 5 and field 7 leaves field 7 as subtitle.
				    	if (fields[5].endsWith("html"))
				    	     praiseBook.fileName = fields[5];
				    	else if (fields[5].endsWith("mid") || fields[5].endsWith("mp3"))//for midi or mp3..
				    		praiseBook.url = fields[5];
				    	else if (fields[5].endsWith("pdf"))
				    		praiseBook.subtitle = fields[5];
				    	else
				    	   praiseBook.tags = fields[5];
				    }
				    // Field 6 follows the same routing as field 5, except that html has no branch
				    // and lands in tags.
				    if (fields.length > 6){
				    	if (fields[6].endsWith("mid") || fields[6].endsWith("mp3"))
				    		praiseBook.url  = fields[6];
				    	else if (fields[6].endsWith("pdf"))
				    		praiseBook.subtitle = fields[6];
				    	else
				    	   praiseBook.tags = fields[6];
				    }

				    // Field 7 matches only ".mp3" and ".pdf" with the dot; a ".mid" value falls
				    // through to tags.
				    if (fields.length > 7){
				    	if (fields[7].endsWith(".mp3"))
				    		praiseBook.url = fields[7];
				    	else if (fields[7].endsWith(".pdf"))
				    		praiseBook.subtitle = fields[7];
				    	else
				    		praiseBook.tags = fields[7];
				    }

				    if (fields.length>8 && fields[8].endsWith(".pdf"))
				    {
				    	praiseBook.subtitle  = fields[8];
				    }
				    
					songList.add(praiseBook);
				}
			}
			
			br.close();
		} catch (IOException e) {
			// a failed read keeps the favorites read so far
		}

		try {
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
 

	/**
	 * Reloads the list through configureActivity only for the favorites book, and only when the
	 * returned intent's action is "add" or "remove" in any case.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (bookId == null){
			return;
		}
		
		if (bookId.equalsIgnoreCase("favorites") && data!= null){
			String action = data.getAction();
			if (action!=null && (action.equalsIgnoreCase("add") ||
					action.equalsIgnoreCase("remove"))){
				try{
					configureActivity();//refresh
				}catch (Exception fx) {
					Log.d("onActivityResult", fx.toString());
				}
			}
			
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Reads the intent first. "extra" becomes pendingExtraQuery, "praiseitem" sets selectedBook,
	 * bookId and bookTitle, and "SearchResult" is read either as serialized Hymn objects or as "~"
	 * strings, depending on "isSerialized". Views and buttons are wired next; setupButtons needs
	 * selectedBook already set. A non-empty list is shown at once, and otherwise configureActivity
	 * loads it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must exist before configureActivity's thread posts to it.
		handler = new Handler();

		activity = this;
		setContentView(R.layout.mainsongpicker);
		//figure out from intent to know the title..
		Intent intent = this.getIntent();
		Hymn quickitem = (Hymn) intent.getSerializableExtra("praiseitem");

        if (intent.hasExtra("extra")){
            pendingExtraQuery = intent.getStringExtra("extra");
			Log.d("AppIndexing", "SongPicker Got Extra " + pendingExtraQuery);
        }

        if (quickitem != null){
        	selectedBook = quickitem;
    		bookId = quickitem.number;
    		bookTitle = quickitem.artist;
        }
		
		boolean fullSerialized = intent.getBooleanExtra("isSerialized", false);
		if (fullSerialized){
			songList = (ArrayList<Hymn>) intent.getSerializableExtra("SearchResult");
			// The list arrives as Hymn objects and its size forms the title; for example, 12 songs
			// give "Found 12".
			bookTitle = "Found " + songList.size();
			Log.d("SongPicker", "Got list from search....");
		}else{
			ArrayList<String> listItemAsAString = intent.getStringArrayListExtra("SearchResult");


			// If one string fails to parse, for example with fewer than six fields, the loop stops
			// there and the songs parsed before it stay in songList.
			if (listItemAsAString != null){
				bookTitle = "Found " + listItemAsAString.size()+ " tiles";
					try{
			                songList = new ArrayList<Hymn>();
							for (String item : listItemAsAString){
								songList.add(parseSongItem(item));	
							}
					      Log.d("onCreate-SongPicker", "list has now: "+songList.size());
					}
					catch (Exception sx)
					{
						Log.d(logTag, "SongPicker-OnCreate() populating search result in list: " +sx.toString());	
					}
			}
		}

		favoritesFileName =  getResources().getString(R.string.favorityFile);
		statusText = findViewById(R.id.txtStatus);

		searchText = findViewById(R.id.songPicker_autoCompleteTxt);
		searchText.setOnItemClickListener(itemClickListener);
		ImageView imgSearch = findViewById(R.id.imgSongPickerSearch);
		imgSearch.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				try{
					String queriedString = searchText.getText().toString();
					// The query needs more than two characters: "ab" shows a toast, while "abc"
					// starts a search.
					if (queriedString != null && queriedString.length() > 2){
						searchSongs(queriedString);
					}else {
						Toast.makeText(activity, activity.getString(R.string.enterValidSearchTitle), Toast.LENGTH_SHORT).show();
					}							
				}catch(Exception sx){
					Log.d("search excetion", "Exception: "+sx.toString());
				}					
			}
		});

		// The go-to panel starts hidden, and the search button toggles it.
		setGotoNumberVisibility(View.GONE);


		setupButtons();
		
		try{
			// A list already taken from the intent is shown at once when it has entries;
			// otherwise the book is loaded in the background.
			if (songList != null && songList.size()>0){
				statusText.setText(" "+"Active Book: " + bookTitle);				
				songAdapter = new SongListAdapter(SongPickerActivity.this, iconIds, songList);
				if (listView == null){
					listView =  findViewById(R.id.listView1);
				}
				listView.setAdapter(songAdapter);
				listView.setOnItemClickListener(listItemClickListener );

				// The autocomplete adapter shares the same songList and is skipped when the
				// setting is true.
				if (!AppUtils.getBooleanSetting(activity, "disableAutoCompleSearch", false)){
					 
					 ArrayAdapter<Hymn> adapter = new ArrayAdapter<Hymn>(SongPickerActivity.this, //meaning activity
							 android.R.layout.simple_dropdown_item_1line,
							 songList);
					 searchText.setAdapter(adapter);
				}
				
			}else{
				// could be null, when passing intent.. can happen, process async
			    configureActivity();
			}
		}catch (Exception fm){
			Log.d(logTag, "called configureActivityAsync() "+fm.toString());
		}

	
	}
	
	/**
	 * Wires the toolbar buttons to buttonClickListener. The back and logo buttons are hidden, and
	 * the about button is hidden while SheetDownloader.forceRedownload is set. The download button
	 * gets its icon and listener only when selectedBook has a source, and is hidden otherwise.
	 */
	void setupButtons(){
		sortNumButton = findViewById(R.id.ImgButSortNum);
		sortAlphaButton = findViewById(R.id.ImgButSortAlpha);
		sortAlphaButton.setOnClickListener(buttonClickListener);
		sortNumButton.setOnClickListener(buttonClickListener);
		backButton = findViewById(R.id.ImgButBack);
		backButton.setOnClickListener(buttonClickListener);
		backButton.setVisibility(android.view.View.GONE);
		ImageButton aboutButton = findViewById(R.id.imageButAbout);
		aboutButton.setOnClickListener(buttonClickListener);
		if (SheetDownloader.forceRedownload)
			aboutButton.setVisibility(View.GONE);

		ImageButton logobutton = findViewById(R.id.imgButLogo);
		if (logobutton != null)
		    logobutton.setVisibility(View.GONE);

		ImageButton gotoButton = findViewById(R.id.SongPicker_imgButSearch);
		gotoButton.setOnClickListener(buttonClickListener);

		ImageButton deleteButton = findViewById(R.id.imgDelete);
		deleteButton.setOnClickListener(buttonClickListener);

		ImageButton downloadButton = findViewById(R.id.imgButExit);

		if (downloadButton != null)
		{
			if (selectedBook != null && selectedBook.source != null)
			{
				downloadButton.setImageResource(R.mipmap.stat_sys_download);
				downloadButton.setOnClickListener(buttonClickListener);
			}				
			else
			    downloadButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Does nothing when the layout has no view with that id.
	 */
	void setGotoNumberVisibility(int value){
		LinearLayout layout = findViewById(R.id.SongPickerLayoutGotoNumber);
		if (layout!=null)
		    layout.setVisibility(value);
		
	}


	/**
	 * Uses a "sheetFld" folder on external storage when it is writable, and otherwise app-private
	 * internal storage. It checks for 440401920 bytes, which is 420 × 1024 × 1024, the 420MB named
	 * in the prompt. Without enough space it shows a message and stops. Otherwise, on
	 * confirmation, it hands selectedBook as a one-item list to SheetDownloader.downloadSheets.
	 */
	private void checkAndDownloadSheets(){
		final SheetDownloader downloader = new SheetDownloader(activity,handler);
		boolean space;
		StorageManager storageManager = new StorageManager(activity, handler);
		final File folder;

		if(AppUtils.isExternalStorageWritable(activity)){
			folder = AppUtils.getExternalFile(activity, "sheetFld");
			space = storageManager.hasEnoughSpaceOnExternal(440401920L);
		}else {
			folder = activity.getDir("sheetFld", Context.MODE_PRIVATE);
			space = storageManager.hasEnoughSpaceOnInternal(440401920L);
		}

		Log.d(logTag, "Creating folder: " +folder);

		// Runs before the space check, so the folder exists even when the download is refused.
		folder.mkdir();
		if(!space){
			Log.d(logTag, "checkAndDownloadSheets() Your device does Not have enough space for download existing");
			AppUtils.showMessage("Sorry, Not enough space to download resources", activity);
			return;
		}

		String message = "Music sheet resources are required to be downloaded to your device\n" +
				"You need at least 420MB of free space.\n" +
				"Do you want to download the resource?";

		final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				ArrayList<Hymn> praiseItems = new ArrayList<Hymn>();
				praiseItems.add(selectedBook);
				downloader.downloadSheets(folder,praiseItems, true);
			}
		};

		AppUtils.showConfirmDialog(message, activity,clickListener );
	}
	
   @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
    		ContextMenu.ContextMenuInfo menuInfo) {

    	super.onCreateContextMenu(menu, v, menuInfo);    }

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d("SongPicker", "on restart");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("SongPicker", " on resume...");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * When an indexing client is set, connects it and starts a view action titled with
	 * selectedBook.artist or the app name. Both URIs end in that title with spaces turned into
	 * underscores and parentheses removed; for example, "My Book (2)" becomes "My_Book_2". Errors
	 * are only logged.
	 */
	@Override
	public void onStart() {
                super.onStart();

		if (appIndexClient == null)
			return;
		try {
			appIndexClient.connect();

			String title;
			if (selectedBook == null || selectedBook.artist == null)
				title = getString(R.string.app_name);
			else
				title = selectedBook.artist;

			String normalizedTitle =  title.replaceAll(" ", "_").replace("(", "").replace(")","");
			Uri webUri = Uri.parse("http://www.hymnsite.example/sheetstunes/" + normalizedTitle);
			Uri deepLinkUri = Uri.parse("android-app://com.allero.brinetix.sheetstunes/http/www.hymnsite.example/sheetstunes/" + normalizedTitle);

			Action viewAction = Action.newAction("http://schema.org/ViewAction",title, webUri, deepLinkUri);

                        AppIndex.AppIndexApi.start(appIndexClient, viewAction);
		}catch (Exception fm)
		{
			Log.d("AppIndexing", "App Indexing may have failed: " + fm.toString()); //always be graceful
		}

	}

	/**
	 * Ends the action using the fixed deepLinkUri and webUri fields rather than the titled ones
	 * from onStart, then disconnects. super.onStop runs last, even after a logged failure.
	 */
	@Override
	protected void onStop() {
		Log.d("debug", "onStop()");

		try {
			if (appIndexClient != null) {
				String title;
				if (selectedBook == null || selectedBook.artist == null)
					title = getString(R.string.app_name);
				else
					title = selectedBook.artist;

				Action viewAction = Action.newAction("http://schema.org/ViewAction",title, webUri, deepLinkUri);
				AppIndex.AppIndexApi.end(appIndexClient, viewAction);
				appIndexClient.disconnect();
			}
		}catch (Exception ex){
			Log.d("AppIndexing", "App Indexing may have failed at disconnect: " + ex.toString());//always be graceful
		}

		super.onStop();
	}

	/**
	 * Reads selectedBook's songs through HymnBook. When the read gives null or nothing, songList
	 * is left as it was. If every song lacks a subtitle, the result is an empty list.
	 */
	void loadSongsFromDatabase() {
		HymnBook database = new HymnBook(this);
		ArrayList<Hymn> items = database.readSongItems(selectedBook);
		if (items != null && items.size() > 0) {
			songList = new ArrayList<Hymn>();
			for (Hymn book: items) {
				if (book.subtitle != null)//only songs with sheet music are kept
					songList.add(book);
			}
		}
	}
	
	/**
	 * Stores the query for the progress dialog, then runs a fresh SearchTask, since an AsyncTask
	 * instance can execute only once.
	 */
	private void searchSongs(String query){
		searchQuery = query;
		SearchTask searchTask = new SearchTask();
		searchTask.execute(new String[] { query });
	}
}
