/*
 * Checks that BlockListStore keeps a separate list of blocked hashes per user and drops a repeated
 * add.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlockListStoreTest {

  @Test
  public void keepsEachUsersBlockedHashesWithoutDuplicates() {
    Context context = RuntimeEnvironment.getApplication();
    BlockListStore.addBlockedUser(context, "alice@x", "h1");
    BlockListStore.addBlockedUser(context, "alice@x", "h2");
    // Repeats h1 for the same user; the store must not keep it twice.
    BlockListStore.addBlockedUser(context, "alice@x", "h1");
    BlockListStore.addBlockedUser(context, "bob@x", "h3");

    // Compared as sets since this test fixes no order; the size check next proves there is no
    // duplicate.
    assertEquals(new HashSet<>(Arrays.asList("h1", "h2")),
        new HashSet<>(BlockListStore.getBlockedUsers(context, "alice@x")));
    assertEquals(2, BlockListStore.getBlockedUsers(context, "alice@x").size());
    assertEquals(Arrays.asList("h3"), BlockListStore.getBlockedUsers(context, "bob@x"));
    // A user never written to gives an empty list, not null.
    assertTrue(BlockListStore.getBlockedUsers(context, "carol@x").isEmpty());
  }
}
