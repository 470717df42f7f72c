/*
 * Runs SBAPISender under Robolectric against a MockWebServer that answers the config, messages and
 * log requests, queuing callbacks, log bodies and AudioTrack writes that tests poll with timeouts,
 * since they arrive on other threads. play decodes a captured frame back to ints by counting sign
 * changes per 40 ms symbol. setUp points NetworkHelper.baseUrl at the mock server and clears the
 * static SBAPISender.sbRemoteConfig so no test reuses another's config.
 */
package com.lordevia.api.sender;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Bundle;

import com.lordevia.wrapper.*;

import java.util.*;
import java.util.concurrent.*;

import okhttp3.mockwebserver.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class SBAPISenderTest {
    Context context = RuntimeEnvironment.getApplication();
    BlockingQueue<String> callbacks = new LinkedBlockingQueue<>();
    BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    BlockingQueue<String> logs = new LinkedBlockingQueue<>();
    SBAPISender.SenderCallback callback = new SBAPISender.SenderCallback() {
        public void onSendStart() { callbacks.add("start"); }
        public void onSendFinish() { callbacks.add("finish"); }
        public void onSendReady(boolean success) { callbacks.add("ready " + success); }
    };

    @Before
    public void setUp() {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath(), body = request.getBody().readUtf8();
                if (path.equals("/log")) logs.add(body);
                // The header ints of the expected frames below come from here: initCode 4660,
                // appId 7, partnerId 3, and sendType 2 for numeric sends.
                if (path.equals("/config?apiKey=good")) return new MockResponse().setBody("{\"initCode\":4660,\"appId\":7,\"sendType\":2,\"partnerId\":3}");
                if (path.equals("/messages?appId=7")) return new MockResponse().setBody("[{\"number\":42,\"name\":\"Welcome\"}]");
                // Anything else, such as a config request with an unknown key or a log body
                // without the key good, gets 401.
                return new MockResponse().setResponseCode(body.contains("\"good\"") ? 200 : 401);
            }
        });
        NetworkHelper.baseUrl = server.url("/").toString();
        SBAPISender.sbRemoteConfig = null;
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> frames.add(data));
    }

    SBAPISender start(String apiKey) {
        context.getApplicationInfo().metaData = new Bundle();
        context.getApplicationInfo().metaData.putString("SonicboomApiKey", apiKey);
        SBAPISender sender = new SBAPISender(context, callback, list -> callbacks.add("list " + list.get(0).getNumber() + list.get(0).getName()));
        sender.initSender(context);
        return sender;
    }

    SBAPISender ready() throws Exception {
        SBAPISender sender = start("good");
        readyAndList();
        return sender;
    }

    void readyAndList() throws Exception {
        // The message list is fetched while ready is reported, so either may come first.
        List<String> both = Arrays.asList(callbacks.poll(5, TimeUnit.SECONDS), callbacks.poll(5, TimeUnit.SECONDS));
        Collections.sort(both);
        assertEquals(Arrays.asList("list 42Welcome", "ready true"), both);
    }

    /** Sends, checks that start and finish surround it, and decodes the frame from the tones. */
    int[] play(Runnable send, int band) throws Exception {
        send.run();
        assertEquals("start", callbacks.poll(5, TimeUnit.SECONDS));
        assertEquals("finish", callbacks.poll(5, TimeUnit.SECONDS));
        byte[] pcm = frames.poll();
        int[] ints = new int[pcm.length / 2 / SBSenderHelper.SYMBOL_SAMPLES / 8];
        for (int symbol = 0; symbol < ints.length * 8; symbol++) {
            int changes = 0;
            // Counts sign changes between neighbouring samples of one symbol; byte 2i+1 is the
            // high byte, so its sign is the sample's sign.
            for (int i = symbol * SBSenderHelper.SYMBOL_SAMPLES + 1; i < (symbol + 1) * SBSenderHelper.SYMBOL_SAMPLES; i++)
                if ((pcm[2 * i + 1] < 0) != (pcm[2 * i - 1] < 0)) changes++;
            // A tone of f Hz changes sign 2f times a second, about 0.08f times in 40 ms, so
            // changes × 12.5 estimates f: 1296 changes give 16200 Hz, which in band 1 is digit 2,
            // shifted in as the next hex digit.
            ints[symbol / 8] = ints[symbol / 8] << 4 | Math.round((changes * 12.5f - 14000 - 2000 * band) / 100);
        }
        return ints;
    }

    @Test
    public void startsWithKnownKeyAndReusesConfig() throws Exception {
        // A second initSender on the same sender must report ready and the list again.
        ready().initSender(context);
        readyAndList();
    }

    @Test
    public void refusedKeyLogsErr2AndIsNeverReady() throws Exception {
        start("bad");
        SBAPISender.sendLog("x");
        // Waits up to 5 s for the log request to be refused with 401.
        for (int i = 0; i < 50 && !ShadowLog.getLogsForTag("Log Worker").toString().contains("log send failed"); i++) Thread.sleep(100);
        assertTrue(ShadowLog.getLogsForTag("Log Worker").toString().contains("log send failed"));
        for (int i = 0; i < 50 && ShadowLog.getLogsForTag("Sonicboom Library").isEmpty(); i++) Thread.sleep(100);
        assertTrue(ShadowLog.getLogsForTag("Sonicboom Library").get(0).msg.contains("ERR2"));
        assertNull(callbacks.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void sendLogsKeyMessageAndDeviceId() throws Exception {
        ready().sendNumericMessage(42);
        String log = logs.poll(5, TimeUnit.SECONDS);
        assertTrue(log, log.contains("\"apiKey\":\"good\"") && log.contains("\"message\":\"N#42\""));
        assertTrue(log.contains(new SBDeviceUuidFactory(context).getDeviceUuid().toString()));
    }

    @Test
    public void sendsPlayTheirFrames() throws Exception {
        SBAPISender s = ready();
        assertArrayEquals(new int[]{4660, 7, 2, 3, 0, 42, 1, 1}, play(() -> s.sendNumericMessage(42), 1));
        // (2L << 31) + 5 splits into message 5 and multiplier 2, sent multiplier first.
        assertArrayEquals(new int[]{4660, 7, 2, 3, 2, 5, 1, 1}, play(() -> s.sendNumericMessage((2L << 31) + 5), 1));
        // Text sends use sendType 15 rather than the config's, lower-case the letters and put the
        // length 2 after them.
        assertArrayEquals(new int[]{4660, 7, 15, 3, 'a', 'b', 2, 1, 1}, play(() -> s.sendTextMessage("Ab"), 1));
        assertArrayEquals(new int[]{4660, 7, 16, 3, 'A', 'b', 2, 1, 1}, play(() -> s.sendTextMessageAlphaNumeric("Ab"), 1));
        assertArrayEquals(new int[]{4660, 7, 9, 3, 'a', '2', 2, 5}, play(() -> s.sendMixedMessage("A2", 5), 1));
        assertArrayEquals(new int[]{4660, 7, 10, 3, 'A', '2', 2, 5}, play(() -> s.sendMixedMessageAlphaNumeric("A2", 5), 1));
        assertArrayEquals(new int[]{4660, 7, 'x', '1'}, play(() -> s.sendHarmonic("x1"), 1));
        s.setBandId(2);
        // Band 2 raises every tone by 2000 Hz; decoding with band 2 recovers the same frame.
        assertArrayEquals(new int[]{4660, 7, 2, 3, 0, 42, 1, 1}, play(() -> s.sendNumericMessage(42), 2));
    }

    @Test
    public void invalidTextIsRefusedWithoutSound() throws Exception {
        // A refused text is logged once under its method's tag and neither calls back nor writes
        // sound.
        ready().sendTextMessage("hi there!");
        assertEquals(1, ShadowLog.getLogsForTag("sendTextMessage").size());
        assertNull(callbacks.poll(1, TimeUnit.SECONDS));
        assertTrue(frames.isEmpty());
    }

    @Test
    public void textRules() {
        // Empty text is valid and the alphanumeric rule accepts 51 characters, while validateText
        // refuses null, 52 characters and a single u.
        assertTrue(SBAPISender.validateText("") && SBAPISender.validateTextAlphaNumeric("u".repeat(51)));
        assertFalse(SBAPISender.validateText(null) || SBAPISender.validateText("a".repeat(52)) || SBAPISender.validateText("u"));
        assertArrayEquals(new int[]{97, 66}, SBAPISender.stringToInts("aB"));
    }

    @Test
    public void readyOnlyWhenPidAndTidPositive() {
        SBAPISender sender = new SBAPISender(context, callback);
        // Each call with a zero argument logs under ERR and reports nothing.
        sender.onInitSuccess(1, 0);
        sender.onInitSuccess(0, 1);
        assertEquals(2, ShadowLog.getLogsForTag("ERR").size());
        sender.onInitSuccess(1, 1);
        assertEquals("ready true", callbacks.poll());
        assertNull(callbacks.poll());
    }

    @Test
    public void versionSupport() {
        assertTrue(new SBVersion("no", "1", null).isVersionSupported());
        assertTrue(new SBVersion("yes", "1", "21630;21631").isVersionSupported());
        // With yes, the list must be present and separated by bare semicolons; a space after one,
        // or no list, makes it unsupported.
        assertFalse(new SBVersion("yes", "1", "21630; 21631").isVersionSupported() || new SBVersion("yes", "1").isVersionSupported());
    }
}
