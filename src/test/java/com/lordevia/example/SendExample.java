/*
 * Drives the library as an app would and appends every AudioTrack write to target/example.pcm, so
 * the file holds the frames back to back as raw 44100 Hz mono 16-bit little-endian PCM. It reaches
 * the server at NetworkHelper.baseUrl, localhost:8080 unless changed.
 */
package com.lordevia.example;

import android.content.Context;
import android.os.Bundle;

import com.lordevia.api.sender.SBAPISender;

import java.io.FileOutputStream;
import java.util.concurrent.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** The app's part: an API key in its meta-data, then start, a number and a text. */
@RunWith(RobolectricTestRunner.class)
public class SendExample {
    @Test
    public void send() throws Exception {
        ShadowLog.stream = System.out;
        FileOutputStream pcm = new FileOutputStream("target/example.pcm");
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            // The listener can't throw IOException, so it is wrapped.
            try { pcm.write(data); } catch (java.io.IOException e) { throw new RuntimeException(e); }
        });
        Context context = RuntimeEnvironment.getApplication();
        context.getApplicationInfo().metaData = new Bundle();
        context.getApplicationInfo().metaData.putString("SonicboomApiKey", "demo-key");
        BlockingQueue<String> done = new LinkedBlockingQueue<>();
        SBAPISender sender = new SBAPISender(context, new SBAPISender.SenderCallback() {
            public void onSendStart() { System.out.println("start"); }
            public void onSendFinish() { System.out.println("finish"); done.add("finish"); }
            public void onSendReady(boolean success) { System.out.println("ready " + success); done.add("ready"); }
        }, list -> list.forEach(item -> System.out.println("message " + item.getNumber() + " " + item.getName())));
        sender.initSender(context);
        // poll returns null after 10 s instead of failing, so the sends go ahead even if ready
        // never comes.
        done.poll(10, TimeUnit.SECONDS);
        sender.sendNumericMessage(42);
        sender.sendTextMessage("hello");
        // One wait per send's finish, each up to 10 s, before the file is closed.
        done.poll(10, TimeUnit.SECONDS);
        done.poll(10, TimeUnit.SECONDS);
        pcm.close();
    }
}
