package browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lorsatix.mthink.common.explore.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static List<String> rows(FileBrowser browser) {
    List<String> names = new ArrayList<String>();
    for (FileEntry entry : browser) {
      names.add(entry.getType() + ":" + entry.getName());
    }
    return names;
  }

  @Test
  public void listsParentFoldersThenFilesAndKeepsSelectionsAcrossFolders() throws Exception {
    File root = tmp.getRoot();
    new File(root, "b-docs").mkdir();
    new File(root, "A-pics").mkdir();
    new File(root, "z.txt").createNewFile();
    new File(root, "Photo.JPG").createNewFile();
    new File(root, ".hidden").createNewFile();
    new File(root, "b-docs/in.pdf").createNewFile();

    FileBrowser browser = new FileBrowser();
    browser.setPath(root.getAbsolutePath());
    browser.loadFiles();
    assertEquals(root.getAbsolutePath() + "/", browser.getCurrentPath());
    assertEquals(List.of("0:..", "0:A-pics", "0:b-docs", "1:Photo.JPG", "1:z.txt"), rows(browser));
    FileItem photo = (FileItem) browser.get(3);
    assertEquals(FileBrowser.MEDIA_IMAGE, photo.mediaType);
    assertEquals(new File(root, "Photo.JPG").getAbsolutePath(), photo.cacheKey);

    photo.selected = true;
    browser.select(browser.getCurrentPath(), photo);
    assertTrue(browser.navigateTo(browser.getCurrentPath() + "b-docs/", false));
    assertEquals(List.of("0:..", "1:in.pdf"), rows(browser));
    assertEquals(root.getAbsolutePath() + "/", browser.getParentPath());

    assertFalse(browser.navigateTo(root.getAbsolutePath() + "/missing/", false));
    assertEquals(root.getAbsolutePath() + "/b-docs/", browser.getCurrentPath());

    assertTrue(browser.navigateTo(root.getAbsolutePath(), true));
    assertSame(photo, browser.get(3));
    assertFalse(browser.isSelectionEmpty());
    browser.deselect(browser.getCurrentPath(), photo);
    assertTrue(browser.getSelectedFiles().isEmpty());
  }
}
