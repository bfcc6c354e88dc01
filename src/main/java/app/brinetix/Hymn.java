/*
 * Serializable record of one hymn: public text fields, with notes and lyrics empty, favorite off,
 * version 1 and sort order 0 by default.
 */
package app.brinetix;

import java.io.Serializable;

public class Hymn implements Serializable {
  public
  String title;
  public  String number;
  public  String category;
  public String subtitle;
  public String artist;
  public String key;
  public String rating;
  public String tags;
  public String url;
  public String source;
  public String fileName;
  public String midiFileName;
  private String cachedFile = null;
  public String notes = "";
  public String lyrics = "";
  public boolean favorite = false;
  public int version = 1;
  public int sortOrder = 0;

  @Override
  public String toString() {
    // Concatenation prints a null category as the text null, e.g. "null - Abide".
    return category + " - " + title;
  }
}
