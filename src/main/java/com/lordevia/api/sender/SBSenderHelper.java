/*
 * Turns each play call into a flat int frame, synthesizes its tones as PCM and streams them
 * through the helper's AudioTrack. Init must run before any play, since it creates and starts that
 * track; it also hands the app's message list to getDataSender. On the shared single-thread
 * executor each frame is synthesized, written and waited on between its start and stop callbacks,
 * and a replaced helper's track is released only after its queued frames. The end of a frame is
 * found by comparing samplesWritten with the playback head, both counted from the track's start.
 */
package com.lordevia.api.sender;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.lordevia.wrapper.SBRemoteConfig;
import com.lordevia.wrapper.SenderItem;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.IntStream;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Plays each send as one frame of tones. The frame is the play method's arguments in parameter
 * order, band left out; an int[] stands in place as its ints, playHarmonic's String as its chars'
 * codes. Each int is 8 symbols, its hex digits, most significant first. Symbol d (0-15) is a sine
 * tone at 14000 + 2000*band + 100*d Hz for 40 ms (1764 samples), so band 1 uses 16000-17500 Hz;
 * 44100 Hz mono 16-bit PCM, little-endian. Frames play one after another on one background
 * thread, in call order.
 */
public class SBSenderHelper {
    public static SBSenderHelper instance;
    static final int SAMPLE_RATE = 44100;
    static final int SYMBOL_SAMPLES = 1764;
    SBAPISenderCallBack callBack;
    SBRemoteConfig remoteConfig;
    AudioTrack audioTrack;
    /**
     * Total samples written to this track over all frames, written and read only on the player
     * thread.
     */
    int samplesWritten;
    /**
     * Static, so frames queued by different helpers never overlap and play in submission order.
     */
    static final ExecutorService player = Executors.newSingleThreadExecutor();

    public SBSenderHelper(Context context, SBAPISenderCallBack callBack, SBRemoteConfig remoteConfig) {
        this.callBack = callBack;
        this.remoteConfig = remoteConfig;
        // the helper it replaces frees its track once the frames it queued have played
        if (instance != null) player.execute(instance.audioTrack::release);
        instance = this;
    }

    /**
     * Starts a streaming AudioTrack and fetches the app's message list for getDataSender.
     */
    public void Init() {
        // In stream mode a write larger than this buffer blocks until the track has room for the
        // rest.
        int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        audioTrack.play();
        // A non-2xx answer leaves the body null, so getDataSender is then skipped, as on failure
        // but without a log.
        SBAPISender.helper.api.getMessages(remoteConfig.getAppId()).enqueue(new Callback<List<SenderItem>>() {
            @Override
            public void onResponse(Call<List<SenderItem>> call, Response<List<SenderItem>> response) {
                if (response.body() != null) callBack.getDataSender(response.body());
            }

            @Override
            public void onFailure(Call<List<SenderItem>> call, Throwable t) {
                Log.e("SBSenderHelper", "message list failed", t);
            }
        });
    }

    public void Play(int initCode, int appId, int sendType, int partnerId, int multiplier, int message, int option1, int option2, int band) {
        playFrame(band, initCode, appId, sendType, partnerId, multiplier, message, option1, option2);
    }

    public void playText(int initCode, int appId, int sendType, int partnerId, int[] text, int length, int option1, int option2, int band) {
        // The frame is the four header ints, one int per text element, then length and the two
        // options: n elements give n + 7 ints.
        playFrame(band, join(join(new int[]{initCode, appId, sendType, partnerId}, text), length, option1, option2));
    }

    public void playMixed(int initCode, int appId, int sendType, int partnerId, int[] text, int length, int messageNumber, int band) {
        playFrame(band, join(join(new int[]{initCode, appId, sendType, partnerId}, text), length, messageNumber));
    }

    public void playWithExpiration(int initCode, int appId, int sendType, int partnerId, int multiplier, int message, int date, int month, int year, int band) {
        playFrame(band, initCode, appId, sendType, partnerId, multiplier, message, date, month, year);
    }

    public void playHarmonic(int initCode, int appId, String soundSequence, int band) {
        playFrame(band, join(new int[]{initCode, appId}, SBAPISender.stringToInts(soundSequence)));
    }

    /**
     * Returns a new array of head followed by tail; nesting it appends an array and then trailing
     * ints.
     */
    static int[] join(int[] head, int... tail) {
        return IntStream.concat(IntStream.of(head), IntStream.of(tail)).toArray();
    }

    void playFrame(int band, int... values) {
        // the frame is built on the player thread, so the caller is not held up
        player.execute(() -> {
            // Two bytes per sample, 1764 samples per symbol and 8 symbols per int give 28224 bytes
            // per int, so an 8-int frame is 225792 bytes.
            byte[] pcm = new byte[values.length * 8 * SYMBOL_SAMPLES * 2];
            int n = 0;
            for (int value : values) {
                for (int shift = 28; shift >= 0; shift -= 4) {
                    // The unsigned shift and mask give digits 0-15 even for negative ints; 42 is
                    // 0x0000002A, so its last two symbols in band 1 are 16200 and 17000 Hz.
                    double frequency = 14000 + 2000 * band + 100 * ((value >>> shift) & 15);
                    for (int i = 0; i < SYMBOL_SAMPLES; i++) {
                        // Phase restarts at zero each symbol; 16000 keeps the peak under the
                        // 16-bit limit of 32767.
                        short sample = (short) (Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE) * 16000);
                        pcm[n++] = (byte) sample;
                        pcm[n++] = (byte) (sample >> 8);
                    }
                }
            }
            callBack.onStartPlay();
            audioTrack.write(pcm, 0, pcm.length);
            samplesWritten += pcm.length / 2;
            // write returns once the frame is queued; wait until it has played
            while (audioTrack.getPlaybackHeadPosition() < samplesWritten) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // An interrupt ends the task without onStopPlay.
                    return;
                }
            }
            callBack.onStopPlay();
        });
    }

    public interface SBAPISenderCallBack {
        void onStartPlay();

        void onStopPlay();

        void onAuthorised(Boolean isAuthorised, String messageNumber, String otp);

        void getDataSender(List<SenderItem> listMessage);
    }
}
