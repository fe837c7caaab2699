package app.profile;

import static org.junit.Assert.assertEquals;

import com.lorsatix.mthink.store.TTTalkContent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ChatConnectionTest {
    @Test
    public void changesReachRegisteredListenersOnTheMainThreadOnly() {
        final List<String> seen = new ArrayList<>();
        ChatConnection.ChatListener listener = new ChatConnection.ChatListener() {
            @Override
            public void onFeedRead(BackgroundTask.TaskExecutor executor, String feedId) {
                seen.add("read " + feedId);
            }

            @Override
            public void onPollRemoved(BackgroundTask.TaskExecutor executor, TTTalkContent.Poll poll) {
                seen.add("poll removed");
            }
        };
        ChatConnection connection = ChatConnection.getInstance(RuntimeEnvironment.getApplication());
        connection.addListener(listener);
        connection.notifyFeedRead("F1");
        connection.deletePoll(new TTTalkContent.Poll());
        assertEquals(0, seen.size());
        ShadowLooper.idleMainLooper();
        assertEquals("[read F1, poll removed]", seen.toString());

        connection.removeListener(listener);
        connection.notifyFeedRead("F2");
        ShadowLooper.idleMainLooper();
        assertEquals(2, seen.size());
    }
}
