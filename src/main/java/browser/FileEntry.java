/*
 * A file browser row's name and numeric type, as the browser reads them.
 */
package browser;

/**
 * One row of the file browser: a folder (type 0, including "..") or a file (type 1).
 */
public interface FileEntry {

    String getName();

    int getType();
}
