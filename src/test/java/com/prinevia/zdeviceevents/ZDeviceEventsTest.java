package com.prinevia.zdeviceevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZDeviceEventsTest {

    @Test
    public void listenerGetsItsTopicUntilUnlisten() throws Exception {
        DeviceEventsApi events = ZDeviceEvents.getInstance();
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        BlockingQueue<String> otherTopic = new LinkedBlockingQueue<>();
        ListenerHandle handle = events.listen("test.door", (topic, payload, callback) -> received.add(topic + " " + payload));
        events.listen("test.window", (topic, payload, callback) -> otherTopic.add(payload));

        events.submit("test.door", "{\"open\":true}");
        assertEquals("test.door {\"open\":true}", received.poll(5, TimeUnit.SECONDS));

        events.unlisten(handle);
        events.submit("test.door", "{\"open\":false}");
        assertNull(received.poll(500, TimeUnit.MILLISECONDS));
        assertTrue(otherTopic.isEmpty());
    }

    @Test
    public void submitForResponseHandsTheReplyToTheCallback() {
        DeviceEventsApi events = ZDeviceEvents.getInstance();
        events.listen("test.question", (topic, payload, callback) -> {
            try {
                callback.onCallback("answer to " + payload);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
        String[] reply = new String[1];

        events.submitForResponse("test.question", "{\"q\":1}", value -> reply[0] = value);

        assertEquals("answer to {\"q\":1}", reply[0]);
    }
}
