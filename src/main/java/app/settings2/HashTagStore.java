/*
 * Keeps a set of hash tag strings in memory, loaded lazily from one SharedPreferences entry that
 * holds them as a JSON array string. hasTag, addTag and getTags load the set before reading it.
 * addTag changes only memory, and a later save writes the whole set back with apply.
 */
package app.settings2;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;

import debug.Logger;

public class HashTagStore
{
  private static HashTagStore instance;
  private SharedPreferences preferences;
  /**
   * Null until the first loadTags; afterwards it is never null.
   */
  private HashSet<String> tags = null;

  private HashTagStore(Context context) {
    this.preferences = context.getApplicationContext().getSharedPreferences("HashTagCollect", 0);
  }

  public static synchronized HashTagStore getInstance(Context context)
  {
    if (instance == null) {
      instance = new HashTagStore(context);
    }
    return instance;
  }

  private void loadTags() {
    // On a parse failure, tags starts as an empty set.
    if (this.tags == null)
      try {
        this.tags = parseTags(this.preferences.getString("HASHTAG", ""));
      } catch (Exception e) {
        Logger.warn("HashTagCollect", "isTagLoaded - Exception=" + e.getMessage(), e);
        this.tags = new HashSet<>();
      }
  }

  private HashSet<String> parseTags(String jsonTags)
    throws JSONException
  {
    HashSet<String> results = new HashSet<>();
    // An empty or missing entry yields an empty set. An element that is not a String throws
    // ClassCastException, which the catch in loadTags also handles.
    if (!TextUtils.isEmpty(jsonTags)) {
      JSONArray array = new JSONArray(jsonTags);
      int length = array.length();
      for (int i = 0; i < length; i++)
        results.add((String)array.get(i));
    }
    return results;
  }

  public void save() {
    loadTags();
    synchronized (instance) {
      this.preferences.edit().putString("HASHTAG", serializeTags(this.tags)).apply();
    }
  }

  public boolean hasTag(String tag) {
    loadTags();
    return this.tags.contains(tag);
  }

  public boolean addTag(String tag) {
    // hasTag runs loadTags first, so tags is non-null when add runs.
    if (!hasTag(tag)) {
      this.tags.add(tag);
      return true;
    }
    return false;
  }

  public ArrayList<String> getTags() {
    loadTags();
    // Returns a copy whose order follows the HashSet, not the order the tags were added in.
    return new ArrayList<>(this.tags);
  }

  private String serializeTags(HashSet<String> tags)
  {
    // Element order in the JSON array likewise follows set iteration.
    return new JSONArray(tags).toString();
  }
}
