package chat;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import app.settings2.SettingsStore;

import com.lorsatix.mthink.TTTalkApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import payload.PayloadMessageDemuxEncoder;
import payload.ReadMessage;

@RunWith(RobolectricTestRunner.class)
public class ChatRepositoryTest {
    private ChatRepository repository;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        TTTalkApplication.appContext = RuntimeEnvironment.getApplication();
        SettingsStore store = SettingsStore.getInstance(RuntimeEnvironment.getApplication());
        SharedPreferences.Editor editor = store.edit();
        store.setUserId(editor, "me@example.com");
        store.commitEditor(editor);
        repository = ChatRepository.getInstance(RuntimeEnvironment.getApplication());
        repository.addListener(new ChatRepository.ChatRepositoryListener() {
            @Override
            public void onReadEnterMessageArrived(String topic, String senderId, String readerId, long lastReadTime, HashMap<String, Integer> readers) {
                events.add(topic + " " + senderId + " " + readerId + " " + lastReadTime);
            }

            @Override
            public void onEventIgnored(String topic, int messageType, long messageTime) {
                events.add("ignored " + messageType);
            }
        });
    }

    @Test
    public void arrivingPayloadsBecomeListenerEventsAndUnknownOnesAreIgnored() throws Exception {
        byte[] own = new PayloadMessageDemuxEncoder().encode(new ReadMessage("device-1", "me@example.com".hashCode(), "m1", 1234L));
        repository.messageArrived("/chat/room", new MqttMessage(own));

        byte[] unknown = new byte[9];
        unknown[8] = 42;
        repository.messageArrived("/chat/room", new MqttMessage(unknown));

        ShadowLooper.idleMainLooper();
        assertEquals("[/chat/room me@example.com device-1 1234, ignored 42]", events.toString());
    }
}
