/*
 * Loads a catalog of song books from a list file, reads each book's song list into Hymn entries,
 * shows song pages in a WebView, plays MIDI files out of a local zip archive and searches all
 * books for a text. getBookList fills books once through loadBookList, and readSongItems or
 * searchWithListener then read each book's own list file through openStream, which tries a plain
 * path, the files directory, the assets and remote list URLs in turn. The fromAsset flag is shared
 * state: openStream sets it when an asset opens, and from then on song and list paths stay
 * relative instead of being made absolute under the files directory. searchWithListener needs
 * books to be loaded first, and it writes searchText and searchResults, which searchSongFile reads
 * and fills for each book.
 */
package app.brinetix;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class HymnBook {

    /**
     * Folder below the files directory that holds downloaded books. openStream, loadBookList and
     * loadSongPage all build local paths from it.
     */
    public static String brinetixFolder = "brinetix";
    /**
     * openStream tries the remote list URLs only for names that end with this value.
     */
    public static String bookListFile = "booklist.txt";
    Context context = null;
    /**
     * Stays null until getBookList or loadBookList runs. Each loadBookList call replaces it with a
     * new list.
     */
    ArrayList<Hymn> books = null;
    /**
     * One list reused by every search and handed to callers by reference, so a later search
     * changes what an earlier caller holds.
     */
    ArrayList<Hymn> searchResults = null;
    /**
     * Normalized by searchWithListener and read by searchSongFile while it matches lines.
     */
    String searchText = null;
    /**
     * While this stays null, openStream skips the remote step and returns null after the asset
     * lookup fails.
     */
    private ArrayList<String> remoteListUrls = null;
    /**
     * Marker that stripFolder and loadBookList look for, so that a path can be cut down to the
     * part below it.
     */
    private String folderName = "brinetix";
    /**
     * Starts false and is only ever set to true, by openStream on the first asset hit. While it is
     * false, readSongItems, parseSongLine and loadBookList turn song and list paths into absolute
     * paths under the files directory.
     */
    private boolean fromAsset = false;

    /**
     * Base URLs put in front of media names that do not start with "http".
     */
    String midiBaseUrl = "http://apps.songbook.example/midi/";
    String mp3BaseUrl = "http://apps.songbook.example/mp3/";
    String pdfBaseUrl = "http://apps.songbook.example/pdfs/";

    /**
     * Only the activity's Context role is used.
     */
    public HymnBook(Activity act) {
        this.context = act;
    }

    public HymnBook(Context context) {
        this.context = context;
    }

    /**
     * Returns the part of a path after the first "<folderName>/", or the input unchanged. The
     * folder must come after position 0, so "brinetix/a/list.txt" stays as it is. For
     * "/data/brinetix/a/list.txt", idx is 6, startIdx is 12 and the result is "a/list.txt". The rest
     * must be longer than one character, or nothing is stripped.
     */
    private String stripFolder(String path) {
        int idx = path.indexOf(folderName);
        int startIdx = idx + folderName.length() + 1;   // add offset of one for slash
        if (idx > 0 && path.length() > startIdx+1) {
            path =path.substring(startIdx);
        }
        return path;
    }

    /**
     * Builds one Hymn from a "~"-separated song line, using the book's lyrics type, tags and
     * source, and returns null when the line has fewer than two fields. searchSongFile calls it
     * for each matching line. For example, with lyrics "html" and key "a", the line
     * "Grace~Newton~grace.mid" gives the file name "a/data/Grace.html", the title "Grace", the
     * artist "Newton" and a url of midiBaseUrl plus "grace.mid". book.lyrics must not be null, or
     * the type test throws.
     */
    Hymn parseSongLine(String line, Hymn book) {
        Hymn result = null;
        String[] fields = line.trim().split("~");
        String pathPrefix = stripFolder(book.key);
        File brinetixRoot = new File(context.getFilesDir(), MediaCache.hymnFolder);
        String basePath = brinetixRoot.getAbsolutePath();
        if (fields.length > 1) {
            result = new Hymn();
            result.lyrics = book.lyrics;
            result.tags = book.tags;
            result.source = book.source;
            // The lyrics type picks the file extension: "html" and "xml" add one, and any other
            // type uses the first field as the file name itself.
            if (result.lyrics.contentEquals("html")) {
                result.fileName = pathPrefix + "/data/" + fields[0].trim() + ".html";
                result.title = fields[0];
            } else if (result.lyrics.contentEquals("xml")) {
                Log.d("getPraiseItems", "activeBook: " + pathPrefix);
                result.fileName = pathPrefix + "/data/" + fields[0] + ".xml";
                result.number = "data/" + fields[0].trim() + ".xml";
                Log.d("getPraiseItems", "SongUrl: " + result.fileName);
                result.title = fields[0];
            } else {
                result.fileName = pathPrefix + "/data/" + fields[0];
                result.title = fields[0];
            }
            result.artist = fields[1];
            // number starts as the relative file name. Outside asset mode it becomes an absolute
            // path, so "a/data/Grace.html" turns into "<files>/<hymnFolder>/a/data/Grace.html".
            result.number = result.fileName;
            if (!fromAsset) {
                String shortName = stripFolder(result.number);
                result.number = new File(basePath, shortName).getAbsolutePath();
                Log.d("getPraiseItems","Not from Asset... "+result.number);
            }

            // The third field's extension chooses its role: a ".pdf" becomes the subtitle URL, a
            // ".jpg" becomes the rating, and a ".mid", ".Mid" or ".mp3" becomes the playback url.
            // These tests are case-sensitive.
            if (fields.length > 2) {
                if (fields[2].endsWith(".pdf")) {
                    String url = pdfBaseUrl;
                    // A full URL is only encoded, while a relative name is encoded and then
                    // appended to pdfBaseUrl.
                    if (fields[2].startsWith("http")) {
                        url = encodeUrl(fields[2]);
                    }
                    else {
                        url += encodeUrl(fields[2]);
                    }
                    result.subtitle = url;
                }
                else if (fields[2].endsWith(".jpg")) {
                    result.rating = encodeUrl(fields[2]);
                }
                else if (fields[2].endsWith(".mid") || fields[2].endsWith(".mp3") || fields[2].endsWith(".Mid")) {
                    String url = null;
                    if (fields[2].startsWith("http")) {
                        url = fields[2];
                    }
                    else {
                        // Names ending in "mid" take the MIDI base and all others take the MP3
                        // base. The whole URL is encoded afterwards, so "Hymn 1.mid" becomes
                        // midiBaseUrl plus "Hymn%201.mid".
                        url = (fields[2].endsWith("mid") || fields[2].endsWith(".Mid")) ? midiBaseUrl : mp3BaseUrl;
                        url += fields[2];
                    }
                    result.url = encodeUrl(url);
                }
                // The fourth field may add a PDF or an image. The PDF test is lower-cased, so
                // ".PDF" also matches, and a PDF here replaces one set from the third field.
                if (fields.length > 3) {
                    if (fields[3].toLowerCase(Locale.getDefault()).endsWith(".pdf")) {
                        String url = pdfBaseUrl;
                        if (fields[3].startsWith("http")) {
                            url = encodeUrl(fields[3]);
                        }
                        else {
                            url += encodeUrl(fields[3]);
                        }
                        result.subtitle = url;
                    }
                    else if (fields[3].endsWith(".jpg")) {
                        result.rating = fields[3];
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns true when the name opens either as a file path or as an asset. Names starting with
     * "http" always give false. The stream opened for the check is closed in the finally block.
     */
    boolean doesFileExist(String filename) {
        boolean result = false;
        InputStream tmp = null;
        try {
            if (!filename.startsWith("http")) {
                // if given complete path to a file, try it first
                try {
                    tmp = new FileInputStream(filename);
                    result = true;
                }
                catch (FileNotFoundException fex) {
                    Log.d("doesFileExist","file: "+filename+" not found");
                }

                if (!result) {
                    try {
                        // Falls back to the same name, read relative to the assets root.
                        tmp = context.getAssets().open(filename);
                        result = true;
                    } catch (Exception ioe) {
                        Log.d("doesFileExist", "error: " + ioe.toString());
                    }
                }
            }
            else {
                Log.d("doesFileExist",filename+" starts with http...");
            }
        }
        catch (Exception iex) {
            Log.d("doesFileExist","exception: " + iex.toString());
        }
        finally {
            try {
                if (tmp != null) {
                    tmp.close();
                }

            }
            catch (IOException ioe) {
                Log.d("doesFileExist","while closing inpustream: "+ioe.toString());
            }
        }
        return result;
    }

    /**
     * Escapes only spaces and parentheses, and leaves "%" and every other character as they are.
     * For example, "My Song (2).mp3" becomes "My%20Song%20%282%29.mp3". If anything throws, the
     * input is returned unchanged.
     */
    public String encodeUrl(String url) {
        String encoded = url;
        try {
            if (url.contains(" ")) {
                encoded = url.replaceAll(" ", "%20");
            }
            if (url.contains("(")) {
                encoded = encoded.replace("(", "%28");
            }
            if (url.contains(")"))  {
                encoded = encoded.replace(")", "%29");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            encoded = url;
        }
        return encoded;
    }

    /**
     * searchWithListener calls this once per searched book, passing the book's tags, before that
     * book's list is read.
     */
    public interface SearchListener {
        public void onSearchBook(String book);
    }

    /**
     * loadSongPage reports its outcome through these methods. Some successful loads call none of
     * them.
     */
    public interface PageCallback {
        public void onFileReady();
        public void onLoadFailed();
        public void onRemoteLoad(Hymn entry);
    }

    /**
     * Loads only while books is null. An empty list left by a failed load is returned as it is and
     * not reloaded.
     */
    public ArrayList<Hymn> getBookList() {
        if (books == null) {
            loadBookList();
        }
        return books;
    }

    /**
     * Reads the list file named by entry.number and returns one Hymn for each line that has at
     * least two "~" fields. Returns null when the file cannot be opened. An IOException during
     * reading returns the songs read so far.
     */
    public ArrayList<Hymn> readSongItems(Hymn entry) {
        ArrayList<Hymn> pis = new ArrayList<Hymn>();

        BufferedReader in;
        int repeatTag = 0;
        InputStream is = null;
        String tmp;
        int idx;
        String fileName = entry.number;
        String zipName = null;
        if (fileName != null) {
            is = openStream(fileName);
        }
        if (is == null) {
            return null;
        }
        // once known to come from the asset folder, skip the remaining checks
        // since they slow down the loading process.
        if (!fromAsset) {
                // Must run before any paths are built below, because checkFromAsset may turn on
                // asset mode, and that changes both root and each song's number.
                fromAsset = checkFromAsset();
        }

            Log.d("getPraiseItem", "test isFromAsset: " + fromAsset);
            try {
                // Entries whose artist holds "portugues" are decoded as Cp1252, and all others as
                // UTF-8.
                if (entry.artist.indexOf("portugues") > -1) {
                    in = new BufferedReader(new InputStreamReader(is, "Cp1252"));
                }
                else {
                    in = new BufferedReader(new InputStreamReader(is,"utf8"));
                }
                tmp = in.readLine();
                // skip a leading encoding marker line
                if (tmp != null && (tmp.contains("utf8") || (tmp.startsWith("utf8")))) {
                    tmp = in.readLine();
                }

                File hymnRoot = new File(context.getFilesDir(),MediaCache.hymnFolder);
                String root = entry.key;
                String hymnRootPath = null;

                // In asset mode entry.key is used unchanged. Otherwise the part up to the folder
                // name is stripped and the paths are made absolute further down.
                if (!fromAsset) {
                    hymnRootPath = hymnRoot.getAbsolutePath();
                    root = stripFolder(entry.key);
                }

                Log.d("getPraiseItem", "PraiseItem folder: " + root);
                while (tmp != null) {
                    // Lines starting with "#" are comments and produce nothing.
                    if (!tmp.startsWith("#")) {
                        // "@repeatMusic=N" sets the version for every following song until the
                        // next marker. For example, "@repeatMusic=2" tags the following songs with
                        // version 2. A value that does not parse keeps the earlier tag.
                        if (tmp.startsWith("@repeatMusic")) {
                            String [] parts = tmp.split("=");
                            if (parts.length > 1) {
                                try {
                                    repeatTag = Integer.parseInt(parts[1]);
                                    Log.d("RepeatMusic", "@repeatMusic=" + repeatTag);
                                }
                                catch (Exception ex) {}
                            }
                            // After a repeat marker the next line is parsed right away, in the
                            // same pass. A marker on the last line ends the list.
                            tmp = in.readLine();
                            if (tmp == null) {
                                break;
                            }
                        }
                        String [] parts = tmp.trim().split("~");
                        // substring(13) skips the 12-character keyword and one separator
                        // character, so "zipPdfImages=sheets.zip" gives "sheets.zip". Every song
                        // after it gets that name as its source.
                        if (tmp.startsWith("zipPdfImages")) {
                            zipName= tmp.substring(13);
                            Log.d("getPraiseItemList", zipName);
                        }
                        if (parts.length > 1) {
                           Hymn pi = new Hymn();
                           // if this is a repeat version of this song, set the version number here
                           if (repeatTag > 1) {
                               pi.version = repeatTag;
                           }
                           pi.lyrics = entry.lyrics;
                           pi.tags = entry.tags;

                           if (pi.lyrics.contentEquals("html")) {
                               pi.fileName = root + "/data/" + parts[0].trim() + ".html";
                               pi.title = parts[0];
                           }
                           else if (pi.lyrics.contentEquals("xml")) {
                               Log.d("getPraiseItems", "activeBook: " + root);
                               pi.fileName = root + "/data/" + parts[0] + ".xml";
                               pi.number = "data/" + parts[0].trim() + ".xml";
                               Log.d("getPraiseItems", "SongUrl: " + pi.fileName);
                               pi.title = parts[0];
                           }
                           else {
                               pi.fileName = root + "/data/" + parts[0].trim();
                               pi.title = parts[0];
                           }
                           pi.artist = parts[1];
                           pi.number = pi.fileName;
                           // The same conversion as in parseSongLine: in storage mode the relative
                           // file name becomes an absolute path under the hymn folder.
                           if (!fromAsset) {
                                String shortName = stripFolder(pi.number);
                                pi.number = new File(hymnRootPath, shortName).getAbsolutePath();
                                Log.d("getPraiseItems","Not from Asset... " + pi.number);
                           }
                           if (parts.length > 2) {
                               if (parts[2].endsWith(".pdf")) {
                                   String url = (parts[2].startsWith("http")) ? encodeUrl(parts[2]) : pdfBaseUrl + encodeUrl(parts[2]);
                                   pi.subtitle = url;
                               }
                               else if (parts[2].endsWith(".jpg")) {
                                   pi.rating = encodeUrl(parts[2]);
                               }
                               else if (parts[2].toLowerCase().endsWith(".mp3")) {
                                   String url = (parts[2].startsWith("http")) ? encodeUrl(parts[2]) : mp3BaseUrl + encodeUrl(parts[2]);
                                   pi.url = url;
                               }
                               else if (parts[2].toLowerCase().endsWith(".mid")) {
                                   String url = (parts[2].startsWith("http")) ? encodeUrl(parts[2]) : midiBaseUrl + encodeUrl(parts[2]);
                                   pi.url = url;
                               }
                               // The fourth and fifth fields may each hold a PDF, an image, or a
                               // per-song "@repeatMusic=N" that overrides the running tag for this
                               // song only.
                               if (parts.length > 3) {
                                   if (parts[3].toLowerCase(Locale.getDefault()).endsWith(".pdf")) {
                                       if (parts[3].startsWith("http")) {
                                           pi.subtitle = encodeUrl(parts[3]);
                                       }
                                       else {
                                           pi.subtitle = pdfBaseUrl + encodeUrl(parts[3]);
                                       }
                                   }
                                   else if (parts[3].endsWith(".jpg")) {
                                       pi.rating = encodeUrl(parts[3]);
                                   }
                                   if (parts[3].startsWith("@repeatMusic")) {
                                       idx = parts[3].indexOf("=");
                                       if (idx > 0) {
                                           try {
                                               pi.version = Integer.parseInt(parts[3].substring(idx + 1).trim());
                                           }
                                           catch (Exception ex) {}
                                       }
                                   }
                               }
                               if (parts.length > 4 ) {
                                   if (parts[4].toLowerCase(Locale.getDefault()).endsWith(".pdf")) {
                                       if (parts[4].startsWith("http")) {
                                           pi.subtitle = parts[4].startsWith("http") ? encodeUrl(parts[4]) : pdfBaseUrl + encodeUrl(parts[4]);
                                       }
                                       else {
                                           pi.subtitle = pdfBaseUrl + encodeUrl(parts[4]);
                                       }
                                   } else if (parts[4].endsWith(".jpg")) {
                                       pi.rating = parts[4];
                                   }
                                   if (parts[4].startsWith("@repeatMusic")) {
                                       idx = parts[4].indexOf("=");
                                       if (idx > 0) {
                                           try {
                                               pi.version = Integer.parseInt(parts[4].substring(idx + 1).trim());
                                           }
                                           catch (Exception ex) {}
                                       }
                                   }
                               }
                           }
                            // Songs read before a zipPdfImages line keep the source they had.
                            if (zipName != null) {
                                pi.source = zipName;
                            }
                            pis.add(pi);
                        }
                    }
                    tmp = in.readLine();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    // Closing the underlying stream also ends use of the reader that wraps it.
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        return pis;
    }

    public InputStream openBookList() {
        return openStream(MediaCache.bookListFile);
    }

    /**
     * Tries, in order: the name as a plain path, the name under the "brinetix" folder in the files
     * directory, the name as an asset, and then, for the book list only, each remote list URL
     * until one opens. A hit in the assets sets fromAsset for the rest of this object's life.
     * Returns null when nothing opens.
     */
    public InputStream openStream(String listName) {
        InputStream is = null;
        try {
            Log.d("getStream","fileName: "+listName);
            is = new FileInputStream(listName);
        }
        catch (FileNotFoundException notAPath) {
            Log.d("getStream","test1: "+notAPath.toString());
            File localFile=null;
            // Names that already begin with "/brinetix" are resolved under the files directory as
            // they are, so the folder is not added a second time.
            if (!listName.startsWith("/" + brinetixFolder)) {
                localFile = new File(context.getFilesDir(), brinetixFolder+"/"+listName);
            }
            else {
                localFile = new File(context.getFilesDir(), listName);
            }
            Log.d("getStream","File path to test: "+localFile.getAbsolutePath());
            if (localFile.exists()) {
                try {
                    is = new FileInputStream(localFile);
                    return is;
                }
                catch (FileNotFoundException notInStorage) {
                    Log.d("getStream","test2:"+ notInStorage.toString());
                }
            }

            if (is == null) {
                AssetManager assetManager = context.getAssets();
                try {
                    is = assetManager.open(listName);
                    if (is != null) {
                        fromAsset = true;
                        return is;
                    }
                } catch (IOException e2) {
                    Log.d("getStream","step3 asset check: "+e2.toString());
                }
            }
            // Only the book list may come from a remote URL. Other names end here with null.
            if (listName.endsWith(bookListFile) && remoteListUrls != null) {
                boolean isOk=true;
                for (String url : remoteListUrls) {
                    try {
                        // The download is logged only once an earlier URL has thrown.
                        if (!isOk) {
                            Log.d("getRemoteStream", "downloading list from: " + url);
                        }
                        is = MediaCache.openStream(url);
                        // The first URL that gives a stream wins. If none does, is stays null.
                        if (is != null) {
                            break;
                        }

                    } catch (IOException e2) {
                        e2.printStackTrace();
                        isOk = false;
                    }
                }
            }
        }
        return is;
    }

    /**
     * Returns the zip stream placed at the first file entry whose name contains the filename, so a
     * short name can match a longer one. The caller must close the returned stream. The zip is
     * closed when no entry matches or an exception is thrown.
     */
    public InputStream openZipEntry(String zipName, String filename) {
        InputStream is = null;
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new FileInputStream(zipName));
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                String entryName = ze.getName();
                if (!ze.isDirectory() && (entryName.contains(filename) || entryName.contentEquals(filename))) {
                    is = zis;
                    break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                if (is == null && zis != null) {
                    zis.close();
                }
            }
            catch (IOException e2) {
                Log.d("openZipEntry", "trying to close zis: " + e2.toString());
            }
        }
        return is;
    }

    /**
     * Rebuilds books from the book list. Each non-comment line is
     * "name~lyricsType~path[~extra]". Lines with fewer than three fields, and "url=" lines, are
     * skipped, so the trimmed url value is not used. An IOException leaves whatever was read so
     * far.
     */
    public void loadBookList() {
        // The list is replaced before reading, so a failed open leaves books empty rather than
        // null.
        books = new ArrayList<Hymn>();
        InputStream is = null;
        try {
            // open the book list (local file, asset or remote)
            is = openBookList();
            if (is != null) {
                BufferedReader in = new BufferedReader(new InputStreamReader(is));
                String tmp = in.readLine();
                while (tmp != null) {
                    tmp = tmp.trim();
                    if (!tmp.startsWith("#") ) {  // ignore comment lines
                        if (tmp.startsWith("url")) {
                            tmp = tmp.substring(tmp.indexOf("=")+1);
                        }
                        else {
                        Hymn hymn = new Hymn();
                        String[] parts = tmp.split("~");
                        if (parts.length > 2) {
                            // The first field, the book name, becomes tags, artist and notes
                            // alike.
                            hymn.tags = hymn.artist = parts[0];
                            String shortName = stripFolder(parts[2]);
                            // For "Hymns~html~/data/brinetix/hymns/list.txt", stripFolder gives
                            // "hymns/list.txt", so key becomes "hymns".
                            hymn.key = hymn.number = shortName;
                            hymn.key = hymn.key.replace("/list.txt","");
                            hymn.notes = parts[0];
                            if (parts.length > 3) {
                                // An optional fourth field either replaces notes with a "pdfsheet"
                                // value or stores the value after "=" of sheetUrl or zipUrl as
                                // source.
                                if (parts[3].contains("pdfsheet")) {
                                    hymn.notes = parts[3];
                                } else if (parts[3].startsWith("sheetUrl")) {
                                    hymn.source = parts[3].substring(parts[3].indexOf("=") + 1);
                                } else if (parts[3].startsWith("zipUrl")) {
                                    hymn.source = parts[3].substring(parts[3].indexOf("=") + 1);
                                }
                            }
                            hymn.lyrics = parts[1];
                            hymn.category = parts[2];
                            if (!hymn.category.endsWith("/list.txt")) {
                                hymn.category += "/list.txt";
                            }
                            // fromAsset already reflects this read, because openBookList set it
                            // when the list came from the assets.
                            if (!fromAsset) {
                                // we need to strip everything up to the 'brinetix' portion of the path
                                String relativePath = parts[2];
                                int idx = parts[2].indexOf(folderName);
                                if (idx > 0) {
                                    // For the example above, idx is 6 and the cut starts at 15,
                                    // which gives "hymns/list.txt" and so a number of
                                    // "<files>/brinetix/hymns/list.txt".
                                    relativePath = parts[2].substring(idx + folderName.length() + 1);
                                }
                                Log.d("initialize", "tmp: " + relativePath);
                                // Made absolute under the files directory, as readSongItems does.
                                hymn.number = new File(new File(context.getFilesDir(), brinetixFolder), relativePath).getAbsolutePath();
                            } else {
                                // if a simple path (ie. just category) it needs to be made into a filename
                                if (!hymn.number.endsWith("/list.txt")) {
                                    hymn.number += "/list.txt";
                                }
                            }
                            books.add(hymn);
                        }
                        }
                    }
                    tmp = in.readLine();
                }
            }
        } catch (IOException e2) {
            Log.d("initialize", "Exception: " + e2.toString());
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e2) {
                Log.d("initialize", "Exception: " + e2.toString());
            }
        }
    }

    /**
     * Shows a song in the WebView. It first tries entry.number as a file or asset. If that fails,
     * it tries fileName under the "brinetix" folder in storage, then as an asset, and then hands
     * "http" names to onRemoteLoad. Otherwise it reports onLoadFailed. onFileReady is called only
     * on the storage fallback path.
     */
    public void loadSongPage(WebView webview, Hymn entry, PageCallback callback) {
        String filename = entry.number;
        if ((filename != null) && doesFileExist(entry.number)) {
            // the file exists on the device or in the assets
            Log.d("loadSongViaURl", "filename: " + entry.fileName);
            // A number outside the files directory is treated as an asset path, even when
            // doesFileExist found it as a plain file.
            if (!entry.number.startsWith(context.getFilesDir().getPath()))  {
                webview.loadUrl("file:///android_asset/" + entry.number);
            }
            else {   // file on the devices storage
                Log.i("loadSongPage", "about to webview load: "+filename);
                webview.loadUrl("file://"+entry.number);
            }
        } else {
            filename = entry.fileName;
            String shortName = stripFolder(filename);
            Log.i("loadSongPage", "getFolderString returned: " + shortName);
            // The fallback uses fileName, with everything up to the folder name removed, under the
            // "brinetix" folder in storage.
            File localFile = new File(context.getFilesDir(), brinetixFolder +"/" + shortName);
            Log.i("loadSongPage", localFile.getAbsolutePath());
            if (localFile.exists()) {
                Log.i("loadPage", "file exist calling webview1 for: " + localFile.getAbsolutePath());
                webview.loadUrl("file://" + localFile.getAbsolutePath());
                if (callback!=null) {
                    callback.onFileReady();
                }
            }
            else {   // we need to try to get it from the asset folder
                Log.i("loadSongPage", "File not found: " + localFile.getAbsolutePath());
                AssetManager assetManager = context.getAssets();
                boolean succeeded = false;
                try {
                    // The asset is opened only to prove that it exists, and is closed at once. The
                    // WebView then reads it through an android_asset URL.
                    InputStream is = assetManager.open(shortName);
                    if (is != null) {
                        is.close();
                        String url = "file:///android_asset/" + shortName;
                        webview.loadUrl(url);
                        succeeded = true;
                    }
                } catch (Exception e) {
                    Log.d("loadSongPage", "Exception while trying asset for: " + shortName);
                }

                if (!succeeded) {
                    if (filename != null && filename.startsWith("http")) {
                        Log.d("loadSongPageViaURL", "url: " + filename);
                        if (callback!=null) {
                            callback.onRemoteLoad(entry);
                        }
                    } else {
                        if (callback!=null) {
                            callback.onLoadFailed();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true only when playCachedMedia reports success. A song's MIDI file is taken from the
     * MediaCache.midiArchive zip in the files directory and copied once into the cache directory,
     * and that copy is played on every call that follows. Returns false when the archive is
     * missing or holds no matching entry.
     */
    public boolean playLocalMidi(Hymn entry, MediaPlayer midiPlayer) {
        boolean result = false;
        File localFile = new File(context.getFilesDir(), MediaCache.midiArchive);
        if (!localFile.exists()) {
            Log.d("playMidiFromLocal","midi zip file not exist: "+localFile.getAbsolutePath());
            return result;
        }
        Log.d("playMidiFromLocal", " trying local play: " + entry.url);
        String midiFile = entry.url;
        if (entry.url.startsWith("http")) {
            // For example, ".../midi/Hymn%201.mid" gives the name "Hymn 1.mid", which is also the
            // file name used in the cache directory.
            int fIdx = entry.url.lastIndexOf("/");
            // the zip holds the plain name, so undo encodeUrl
            midiFile = entry.url.substring(fIdx + 1).replace("%20", " ").replace("%28", "(").replace("%29", ")");
        }
        File midiCacheFile = new File(context.getCacheDir(), midiFile);
        // An existing cached copy is played without opening the zip.
        if (midiCacheFile.exists()) {
            result = MediaCache.playCachedMedia(context, entry.url, midiPlayer, midiFile);
        }
        else {
            Log.d("playMidiFromLocal", "midFile: " + midiFile);
            InputStream zipStream = null;
            try {
                zipStream = openZipEntry(localFile.getAbsolutePath(), midiFile);
                if (zipStream != null) {
                    Log.d("playMidiFromLocal", "Found Stream from zip, will play....");
                    // The output is closed before playback starts, so the player sees the whole
                    // file.
                    try (FileOutputStream out = new FileOutputStream(midiCacheFile)) {
                        MediaCache.copyStream(zipStream, out);
                    } catch (IOException e) {
                        // a partial copy must not stay cached
                        midiCacheFile.delete();
                        throw e;
                    }
                    // entry.url is passed along with the cache name.
                    result = MediaCache.playCachedMedia(context, entry.url, midiPlayer, midiFile);
                }
                else {
                    Log.d("playMidiFromLocal","stream not found....");
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                try {
                    if (zipStream != null) {
                        zipStream.close();
                    }

                }
                catch (IOException e2) {
                    Log.d("playMidiFromLocal", "trying to close zipStream: " + e2.toString());
                }
            }
        }
        return result;
    }

    /**
     * Appends the matching songs of one book to searchResults. searchResults and searchText must
     * already be set, as searchWithListener does. Lines are decoded as UTF-8 whatever the book's
     * language.
     */
    void searchSongFile(Hymn entry) {
        BufferedReader in;
        String filename = entry.number;
        String tmp;
        String sep = MediaCache.fieldSeparator;
        InputStream is=null;
        try {
            if (filename != null) {
                is = openStream(filename);
            }
            if (is != null) {
                in = new BufferedReader(new InputStreamReader(is,"utf8"));
                tmp = in.readLine();

                // make sure first line is not our header row
                if (tmp != null && (tmp.equalsIgnoreCase("utf8") || tmp.equalsIgnoreCase("utf-8") || tmp.startsWith("  "))) {
                    tmp = in.readLine();
                }
                while (tmp != null) {
                    try {
                        // Lines without the separator, or starting with it, are skipped.
                        if (tmp.indexOf(sep) > 0) {

                            if (!tmp.startsWith("#")) {
                                String[] parts = tmp.split(sep);
                                // The text is matched against the second field. The whole line is
                                // then parsed into a Hymn with parseSongLine.
                                String title = parts[1];
                                if (MediaCache.isLooseMatch(title, searchText)) {
                                    Hymn pi = parseSongLine(tmp, entry);
                                    if (pi != null) {
                                        searchResults.add(pi);
                                    }
                                }
                            }
                        }
                    } catch (Exception e2) {
                        Log.d("readDataFromAsset-while", "while reading file ", e2);
                    } finally {
                        // Reading the next line in the finally block moves the loop on even after
                        // a line throws.
                        tmp = in.readLine();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as searchWithListener, with no progress callback.
     */
    public ArrayList<Hymn> search(String searchText) {
        return searchWithListener(searchText, null);
    }

    /**
     * Clears and refills the shared result list and returns that same list, so results from an
     * earlier call change as well. Line breaks are removed from the search text and runs of two or
     * more whitespace characters are collapsed to one space. books must be loaded first, or the
     * loop throws NullPointerException. Entries of type "folder" are skipped.
     */
    public ArrayList<Hymn> searchWithListener(String searchText,
                                              HymnBook.SearchListener searchListener) {
        if (searchResults != null) {
            searchResults.clear();
        } else {
            searchResults = new ArrayList<Hymn>();
        }

        // For example, "Amazing\n  Grace" first becomes "Amazing  Grace" and then "Amazing Grace".
        this.searchText = searchText.replaceAll("\\n","");
        this.searchText = this.searchText.replaceAll("\\r","");
        this.searchText = this.searchText.replaceAll("\\s{2,}"," ");

        for (Hymn entry : books) {
            if (entry.lyrics != null && entry.lyrics.equalsIgnoreCase("folder")) {    // folders are skipped
                Log.d("startSearchTitle", "Folder scan not yet implemented.");
                continue;
            }
            else {
                if (searchListener != null && entry.tags != null) {
                    try {
                        searchListener.onSearchBook(entry.tags);
                    } catch (Exception e) {
                        Log.d("searchTitle", "Exception while calling searchListener " + e.toString());
                    }
                }
            }
            // Each book that is not a folder is read in full and searched in turn.
            searchSongFile(entry);
        }
        if (searchResults.size() > 0) {
            Log.d("startSearchTitle", "resultList size: " + searchResults.size());
        }
        return searchResults;
    }

    /**
     * Opens the book list only for its effect on fromAsset, then closes it. Because the flag is
     * never reset, once it is true it stays true.
     */
    public boolean checkFromAsset() {
        InputStream is = openBookList();
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return fromAsset;
    }
}
