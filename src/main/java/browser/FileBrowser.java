/*
 * Builds the picker's rows for one folder and remembers the files selected across folders.
 * navigateTo and loadFiles replace the list's contents, and they need a path set first. Selections
 * are keyed by folder path plus file name. When loadFiles lists a selected file again, it puts the
 * stored FileItem itself in the list, so the same object appears in both the rows and
 * getSelectedFiles.
 */
package browser;

import android.webkit.MimeTypeMap;

import com.lorsatix.mthink.common.explore.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * The rows of one folder, as a list for the picker's adapter: "..", the sub-folders, then the
 * files (hidden ones left out), each group by name. It also keeps the files selected in any
 * folder; a listed file that is selected is that same selected item.
 */
public class FileBrowser extends ArrayList<FileEntry> {

    /** FileItem.mediaType of images and videos (media codes, FileLoader.isMediaTypeCode); other files get 0. */
    public static final int MEDIA_IMAGE = 4, MEDIA_VIDEO = 5;

    /**
     * While this is null, loadFiles throws and getParentPath returns null.
     */
    private String currentPath = null;
    /**
     * A key is a folder path ending in "/" plus a file name. Insertion order is kept for
     * getSelectedFiles, and selecting an existing key again replaces the item without moving it.
     */
    private final LinkedHashMap<String, FileItem> selected = new LinkedHashMap<String, FileItem>();

    /** A folder row. */
    private static class Folder implements FileEntry {
        private final String name;

        Folder(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int getType() {
            return 0;
        }
    }

    /** The folder shown, always ending with "/"; null before setPath. */
    public String getCurrentPath() {
        return currentPath;
    }

    /** Sets the folder to show without listing it (loadFiles does). */
    public void setPath(String path) {
        // The trailing "/" lets a file name be appended directly, as loadFiles does when it looks
        // up selections.
        currentPath = path.endsWith("/") ? path : path + "/";
    }

    /** The folder above the current one, ending with "/", or null at the top or when it cannot be read. */
    public String getParentPath() {
        // getParentFile of "/" is null, so the root has no parent path.
        File parent = currentPath == null ? null : new File(currentPath).getParentFile();
        if (parent == null || !parent.canRead()) {
            return null;
        }
        String path = parent.getAbsolutePath();
        // For example, current "/sdcard/Download/" gives "/sdcard/"; a parent of "/" already ends
        // with the slash and is returned as is.
        return path.endsWith("/") ? path : path + "/";
    }

    /**
     * Shows the folder at path. With refresh false a move to the folder already shown keeps the
     * rows; otherwise they are listed again. False, with nothing changed, if it cannot be listed.
     */
    public boolean navigateTo(String path, boolean refresh) {
        String previous = currentPath;
        // The path is normalised as in setPath before comparing. An empty list is always listed
        // again, so a first visit is never skipped.
        if (!refresh && !isEmpty() && previous != null && previous.equals(path.endsWith("/") ? path : path + "/")) {
            return true;
        }
        // setPath runs first because loadFiles reads currentPath. On failure the old path is
        // restored, and the rows are kept because loadFiles throws before clear.
        setPath(path);
        try {
            loadFiles();
            return true;
        } catch (IllegalStateException e) {
            currentPath = previous;
            return false;
        }
    }

    /** Lists the current folder into this list; IllegalStateException if it cannot be listed. */
    public void loadFiles() {
        // listFiles returns null when the path is not a readable directory or an I/O error occurs.
        File[] children = currentPath == null ? null : new File(currentPath).listFiles();
        if (children == null) {
            throw new IllegalStateException("cannot list " + currentPath);
        }
        ArrayList<FileEntry> folders = new ArrayList<FileEntry>();
        ArrayList<FileEntry> files = new ArrayList<FileEntry>();
        for (File child : children) {
            if (child.isHidden()) {
                continue;
            }
            if (child.isDirectory()) {
                folders.add(new Folder(child.getName()));
            } else {
                // A selected file comes back as its stored FileItem, so its size and other fields
                // stay as they were when it was selected.
                FileItem item = selected.get(currentPath + child.getName());
                if (item == null) {
                    item = new FileItem();
                    item.file = child;
                    item.name = child.getName();
                    item.size = child.length();
                    item.cacheKey = child.getAbsolutePath();
                    item.mediaType = mediaTypeOf(child.getName());
                }
                files.add(item);
            }
        }
        Comparator<FileEntry> byName = new Comparator<FileEntry>() {
            @Override
            public int compare(FileEntry a, FileEntry b) {
                // Case-insensitive, so "b.txt" sorts before "C.txt".
                return a.getName().compareToIgnoreCase(b.getName());
            }
        };
        Collections.sort(folders, byName);
        Collections.sort(files, byName);
        // Runs only after a successful listing, so a failed load leaves the previous rows.
        clear();
        // No ".." row at the filesystem root.
        if (!"/".equals(currentPath)) {
            add(new Folder(".."));
        }
        addAll(folders);
        addAll(files);
    }

    /** Lists the current folder again; the rows are kept if it cannot be listed. */
    public void refresh() {
        try {
            loadFiles();
        } catch (IllegalStateException e) {
            // the folder went away or became unreadable: keep what is shown
        }
    }

    public void select(String path, FileItem item) {
        // The key matches the lookup in loadFiles only when path ends with "/", as getCurrentPath
        // does.
        selected.put(path + item.getName(), item);
    }

    public void deselect(String path, FileItem item) {
        selected.remove(path + item.getName());
    }

    public boolean isSelectionEmpty() {
        return selected.isEmpty();
    }

    /** The selected files of every folder, in the order they were selected. */
    public List<FileItem> getSelectedFiles() {
        return new ArrayList<FileItem>(selected.values());
    }

    private static int mediaTypeOf(String name) {
        int dot = name.lastIndexOf('.');
        // Only the lower-cased text after the last dot is looked up, so "IMG.JPG" looks up "jpg",
        // an image type, giving MEDIA_IMAGE. A name without a dot gets 0.
        String mime = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        if (mime == null) {
            return 0;
        }
        return mime.startsWith("image/") ? MEDIA_IMAGE : mime.startsWith("video/") ? MEDIA_VIDEO : 0;
    }
}
