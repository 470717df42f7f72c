/*
 * Sends data through a sender helper once a remote configuration is available, and reports
 * progress through the supplied callbacks. initSender must run first: it sets the static network
 * helper, device id and API key that sendLog uses on every send. If no remote configuration exists
 * yet, one is created and the helper is only built in onConfigLoaded; otherwise the helper is
 * built at once. Each send method first posts a log event, then passes codes from the remote
 * configuration to the static SBSenderHelper.instance. The configuration, log helper, device id
 * and key are static, so they are shared by every instance of this class.
 */
package com.lordevia.api.sender;

import android.content.Context;
import android.util.Log;

import com.lordevia.api.SBUtils;
import com.lordevia.wrapper.NetworkHelper;
import com.lordevia.wrapper.SBConfig;
import com.lordevia.wrapper.SBDeviceUuidFactory;
import com.lordevia.wrapper.SBEvent;
import com.lordevia.wrapper.SBRemoteConfig;
import com.lordevia.wrapper.SenderItem;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SBAPISender implements SBSenderHelper.SBAPISenderCallBack,SBRemoteConfig.ConfigListener{
    /**
     * Only the three-argument constructor assigns this.
     */
    public static SBAPISender instance;
    public static SBConfig config;
    SBSenderHelper sbSenderHelper;
    /**
     * Static, so once loaded it survives new instances, and a later initSender call skips the load
     * and reports ready straight away.
     */
    public static SBRemoteConfig sbRemoteConfig;
    Context context;
    MessageListCallback messageListCallback;
    SenderCallback senderCallback;

    /**
     * Passed as the last argument of every play call. It defaults to 1 until setBandId changes it.
     */
    private int band=1;

    public void setBandId(int bandId)
    {
        band=bandId;
    }


    public SBAPISender(Context context, SenderCallback callback) {
        senderCallback = callback;
        this.context = context;
    }

    public SBAPISender(Context context, SenderCallback callback, MessageListCallback messageListCallback){
        senderCallback=callback;
        this.messageListCallback = messageListCallback;
        this.context = context;
        instance = this;
    }

    static NetworkHelper helper;
    public static String deviceId;
    public static String apiKey;

    /**
     * Builds the log helper and reads the identity before the configuration check, so sendLog
     * works even while the remote load is still pending.
     */
    public void initSender(Context context) {
        helper = new NetworkHelper();
        deviceId = new SBDeviceUuidFactory(context).getDeviceUuid().toString();
        config = new SBConfig(context);
        apiKey = config.getApiKey();
        if(sbRemoteConfig==null){
            sbRemoteConfig=new SBRemoteConfig(this);
            sbRemoteConfig.init(context);
        }else{
            sbSenderHelper = new SBSenderHelper(context, this,sbRemoteConfig);
            sbSenderHelper.Init();
            senderCallback.onSendReady(true);
        }
    }

    @Override
    public void onConfigLoaded(SBRemoteConfig remoteConfig) {
        // A null configuration ends setup here: no helper is built and onSendReady is never
        // called, so the caller gets no failure callback.
        if (remoteConfig==null){
            Log.e("Sonicboom Library", "FAILED TO INITIALISE LIBRARY(ERR2): Invalid Api Key. Make sure a valid Api Key is provided in the <application> tag. Sample : <application > <meta-data android:name=\"SonicboomApiKey\" android:value=\"ValidAPIKeyHere\" /> </application>");
            return;
        }
        sbRemoteConfig=remoteConfig;
        sbSenderHelper = new SBSenderHelper(context, this,sbRemoteConfig);
        sbSenderHelper.Init();
        senderCallback.onSendReady(true);
    }

    @Override
    public void onConfigChanged(SBRemoteConfig sbRemoteConfig) {

    }

    public void sendNumericMessage(int message) {
        sendLog("N#"+message);
        // A plain int goes out with multiplier 0. Compare the long overload, which splits the
        // value first.
        SBSenderHelper.instance.Play(sbRemoteConfig.getInitCode(context), sbRemoteConfig.getAppId(), sbRemoteConfig.getSendType(), sbRemoteConfig.getPartnerId(), 0, message, 1, 1,band);
    }

    public void sendNumericMessage(long longmessage) {
        sendLog("N#"+longmessage);
        // Index 0 of the multiplexMessage result is the message and index 1 is the multiplier. The
        // method is called once for each value.
        int message = SBUtils.multiplexMessage(longmessage)[0];
        int multiplier = SBUtils.multiplexMessage(longmessage)[1];
        SBSenderHelper.instance.Play(sbRemoteConfig.getInitCode(context), sbRemoteConfig.getAppId(), sbRemoteConfig.getSendType(), sbRemoteConfig.getPartnerId(), multiplier, message, 1, 1,band);
    }

    private void sendPromoMessage(int message) {
        sendLog("P#"+message);
        // Promo sends fix the send type to 3 and the partner to 1 instead of reading them from the
        // remote configuration.
        SBSenderHelper.instance.Play(sbRemoteConfig.getInitCode(context), sbRemoteConfig.getAppId(), 3, 1, 0, message, 1, 1,band);
    }

    private void sendPromoMessage(long longmessage) {
        sendLog("P#"+longmessage);
        int message = SBUtils.multiplexMessage(longmessage)[0];
        int multiplier = SBUtils.multiplexMessage(longmessage)[1];
        SBSenderHelper.instance.Play(sbRemoteConfig.getInitCode(context), sbRemoteConfig.getAppId(), 3, 1, multiplier, message, 1, 1,band);
    }

    public void sendTextMessage(String text) {
        sendLog("T#"+text);
        // The text is lowercased only after validation, and validation allows ASCII only, so
        // text.length() still equals the length of the int array.
        if (validateText(text))
            SBSenderHelper.instance.playText(sbRemoteConfig.getInitCode(context), sbRemoteConfig.getAppId(), 15, sbRemoteConfig.getPartnerId(), stringToInts(text.toLowerCase()), text.length(), 1, 1,band); //type 15 for text
        else
            Log.e("sendTextMessage", "Invalid string, only can send A-Ta-t0-9");
    }

    public void sendTextMessageAlphaNumeric(String text) {
        sendLog("T2#"+text);
        if (validateTextAlphaNumeric(text))
            SBSenderHelper.instance.playText(sbRemoteConfig.getInitCode(context), sbRemoteConfig.getAppId(), 16, sbRemoteConfig.getPartnerId(), stringToInts(text), text.length(), 1, 1,band); //type 16 for text
        else
            Log.e("sendTextMessage", "Invalid string, only can send A-Za-z0-9");
    }

    public void sendMixedMessage(String text, int messageNumber) {
        sendLog("M#"+text+"#"+messageNumber);
        // Unlike the text senders, invalid input here is dropped silently after the log event has
        // been posted.
        if (validateText(text))
            SBSenderHelper.instance.playMixed(sbRemoteConfig.getInitCode(context), sbRemoteConfig.getAppId(), 9, sbRemoteConfig.getPartnerId(), stringToInts(text.toLowerCase()), text.length(), messageNumber,band); //type 9 for text
    }

    public void sendMixedMessageAlphaNumeric(String text, int messageNumber) {
        sendLog("M2#"+text+"#"+messageNumber);
        if (validateTextAlphaNumeric(text))
            SBSenderHelper.instance.playMixed(sbRemoteConfig.getInitCode(context), sbRemoteConfig.getAppId(), 10, sbRemoteConfig.getPartnerId(), stringToInts(text), text.length(), messageNumber,band); //type 10 for text
    }

    private void sendPromoWithExpiration(int messageNumber, int date, int month, int year) {
        sendLog("E#"+messageNumber+"#"+date+"#"+month+"#"+year);
        // Type 20 with partner 1 is fixed. The date, month and year are passed through without
        // range checks.
        SBSenderHelper.instance.playWithExpiration(sbRemoteConfig.getInitCode(context), sbRemoteConfig.getAppId(), 20, 1, 0, messageNumber, date, month, year,band);
    }

    private void sendPromoWithExpiration(long longmessage, int date, int month, int year) {
        sendLog("E#"+longmessage+"#"+date+"#"+month+"#"+year);
        int message = SBUtils.multiplexMessage(longmessage)[0];
        int multiplier = SBUtils.multiplexMessage(longmessage)[1];
        SBSenderHelper.instance.playWithExpiration(sbRemoteConfig.getInitCode(context), sbRemoteConfig.getAppId(), 20, 1, multiplier, message, date, month, year,band);
    }

    /**
     * Stores each UTF-16 char code, e.g. "ab1" becomes [97, 98, 49].
     */
    public static int[] stringToInts(String text) {
        int[] converted = new int[text.length()];
        for (int i = 0; i < text.length(); i++) {
            converted[i] = text.charAt(i);
        }
        return converted;
    }

    /**
     * Accepts only letters A-T in either case and digits, up to 51 characters. Null fails, while
     * an empty string passes.
     */
    public static boolean validateText(String source) {
        if (source == null) return false;
        if (source.length() > 51) return false;
        // The negated class matches any disallowed character, so one find() is enough. For
        // example, "You" fails because 'Y' and 'u' are beyond T/t.
        Pattern textPattern = Pattern.compile("[^A-Ta-t0-9]");
        Matcher matcher = textPattern.matcher(source);
        if (matcher.find()) {
            //string has any of symbol character
            return false;
        }
        return true;
    }
    /**
     * Same rules as validateText, but all letters are allowed, so "You" passes. The 51-character
     * cap still applies.
     */
    public static boolean validateTextAlphaNumeric(String source) {
        if (source == null) return false;
        if (source.length() > 51) return false;
        Pattern textPattern = Pattern.compile("[^A-Za-z0-9]");
        Matcher matcher = textPattern.matcher(source);
        if (matcher.find()) {
            //string has any of symbol character
            return false;
        }
        return true;
    }

    @Override
    public void onStartPlay() {
        senderCallback.onSendStart();
    }

    @Override
    public void onStopPlay() {
        senderCallback.onSendFinish();
    }

    @Override
    public void onAuthorised(Boolean isAuthorised, String messageNumber, String otp) {
    }

    @Override
    public void getDataSender(List<SenderItem> listMessage) {
        if(messageListCallback!=null)messageListCallback.onListDownloaded(listMessage);
    }

    public void onInitSuccess(int pid, int tid) {
        boolean isAuthorised = true;
        // Both ids must be at least 1. For example, pid 5 with tid 0 logs the error and skips
        // onSendReady.
        if (pid < 1) isAuthorised = false;
        if(tid < 1) isAuthorised = false;
        if (isAuthorised)
            senderCallback.onSendReady(isAuthorised);
        else
            Log.e("ERR", "Failed to start SB Sender service, pid:" + pid + ", tid:" + tid);

    }

    public void sendHarmonic(String soundSequence){
            sendLog("H#"+soundSequence);
            SBSenderHelper.instance.playHarmonic(sbRemoteConfig.getInitCode(context), sbRemoteConfig.getAppId(), soundSequence,band);
    }

    /**
     * Fire-and-forget: the event is queued asynchronously and the outcome is only logged, never
     * reported to the callbacks.
     */
    public static void sendLog(String msg){
        SBEvent event = new SBEvent(apiKey, msg, deviceId);
        helper.api.logSend(event).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful()) {
                    // A non-2xx response goes through the same failure path with a null throwable.
                    onFailure(call, null);
                    return;
                }
                try {
                    // Reading the body as a string can throw IOException, which is printed and not
                    // propagated.
                    Log.i("Log Worker", "message (" + msg + ") log send success, response : " + response.body().string());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.i("Log Worker", "log send failed");
            }
        });
    }



    @Deprecated
    public interface MessageListCallback {
        void onListDownloaded(List<SenderItem> item);
    }

    public interface SenderCallback {
        void onSendStart();

        void onSendFinish();

        void onSendReady(boolean success);
    }

}
