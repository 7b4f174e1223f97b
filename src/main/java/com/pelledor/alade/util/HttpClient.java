/*
 * Sends HTTP requests asynchronously through three shared OkHttp clients that differ only in
 * timeouts. Every request that gets built is passed to enqueue, so its result reaches the callback
 * from OkHttp's worker threads, and no method returns a response. upload assembles multipart forms
 * from message text, the device serial in AppConfig, a fixed app id and up to four files. activate
 * builds a JSON body from headset and device details and sends it through postJson. Several early
 * returns skip the callback entirely, so callers cannot rely on it always firing.
 */
package com.pelledor.alade.util;

import android.os.Build;
import android.util.Log;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import com.pelledor.alade.AppConfig;
import com.pelledor.alade.speech.BluetoothHeadsetUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpClient {
    /**
     * Used for GETs, form posts, JSON posts by default and every upload that stays off
     * uploadClient. It has a 6 s connect timeout, with the other timeouts left at OkHttp defaults.
     */
    private static final OkHttpClient defaultClient = new OkHttpClient.Builder()
            .connectTimeout(6L, TimeUnit.SECONDS)
            .build();

    /**
     * Connect and read timeouts of 500 s each, for multipart bodies that carry files.
     */
    private static final OkHttpClient uploadClient = new OkHttpClient.Builder()
            .connectTimeout(500L, TimeUnit.SECONDS)
            .readTimeout(500L, TimeUnit.SECONDS)
            .build();

    /**
     * 15 s connect timeout. Only postJson picks this client, when its first flag is true.
     */
    private static final OkHttpClient mediumClient = new OkHttpClient.Builder()
            .connectTimeout(15L, TimeUnit.SECONDS)
            .build();

    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * upload sends every file part with this type, whatever the image format.
     */
    private static final MediaType OCTET_STREAM_TYPE = MediaType.parse("application/octet-stream; charset=utf-8");
    private static final MediaType JPG_TYPE = MediaType.parse("image/jpg");

    public static void request(String url, Callback callback) {
        // A url that StringUtil.isEmpty rejects, or one not starting with "http", fails at once.
        // onFailure then runs synchronously on the caller's thread with a null call and a null
        // exception, so callbacks must tolerate both.
        if (StringUtil.isEmpty(url) || !url.startsWith("http")) {
            callback.onFailure(null, null);
            return;
        }
        Request request = new Request.Builder()
                .url(url)
                .build();
        // enqueue returns immediately; the response or IOException arrives on callback later.
        defaultClient.newCall(request).enqueue(callback);
    }

    public static void postQuery(String url, String query, Callback callback) {
        // The query travels as a single URL-encoded form field named "q".
        RequestBody requestBody = new FormBody.Builder()
                .add("q", query)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        defaultClient.newCall(request).enqueue(callback);
    }

    /**
     * The json string is sent as is with a UTF-8 JSON content type and is not validated here.
     * isMedium may be omitted. Only its first element is read, and true switches to mediumClient.
     * An empty array or false keeps defaultClient.
     */
    public static void postJson(String url, String json, Callback callback, boolean... isMedium) {
        RequestBody requestBody = RequestBody.create(JSON_TYPE, json);
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        OkHttpClient client = defaultClient;
        if (isMedium.length > 0 && isMedium[0]) {
            client = mediumClient;
        }
        client.newCall(request).enqueue(callback);
    }

    /**
     * msgCount 1 or 2 chooses the field set. With 2, a "phone" field comes from msgs[1], so
     * msgs needs at least msgCount entries. imageCount 0 to 4 needs at least that many
     * filePaths, which are sent as images, images2, images3 and images4. Any other msgCount or
     * imageCount returns without calling the callback.
     */
    public static void upload(String url, String[] msgs, int msgCount, ArrayList<String> filePaths, int imageCount, Callback callback) {
        Request request;
        OkHttpClient client = defaultClient;
        if (msgCount == 1) {
            switch (imageCount) {
                case 0:
                    // Even with no images, "images" is sent as an empty text field rather than
                    // left out.
                    MultipartBody requestBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("msg", msgs[0])
                            .addFormDataPart("device_id", AppConfig.deviceSerial)
                            .addFormDataPart("app_id", "YOUR_APP_ID")
                            .addFormDataPart("images", "")
                            .build();
                    request = new Request.Builder()
                            .url(url)
                            .post(requestBody)
                            .build();
                    break;
                case 1:
                    // RequestBody.create with a File reads the file only when the request body is
                    // written. A missing or unreadable file therefore fails inside the call and
                    // reaches onFailure instead of throwing here.
                    File file = new File(filePaths.get(0));
                    RequestBody fileBody = RequestBody.create(OCTET_STREAM_TYPE, file);
                    // This form also carries an empty "phone" field, which the other msgCount 1
                    // cases do not send.
                    RequestBody requestBody1 = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("msg", msgs[0])
                            .addFormDataPart("device_id", AppConfig.deviceSerial)
                            .addFormDataPart("phone", "")
                            .addFormDataPart("app_id", "YOUR_APP_ID")
                            .addFormDataPart("images", file.getName(), fileBody)
                            .build();
                    request = new Request.Builder()
                            .url(url)
                            .post(requestBody1)
                            .build();
                    // Only requests under msgCount 1 that carry images switch to uploadClient.
                    // Every msgCount 2 request stays on defaultClient.
                    client = uploadClient;
                    break;
                case 2:
                    // filePaths.get throws IndexOutOfBoundsException here, before any request
                    // exists, when the list holds fewer paths than imageCount.
                    File file2 = new File(filePaths.get(0));
                    RequestBody fileBody2 = RequestBody.create(OCTET_STREAM_TYPE, file2);
                    File file3 = new File(filePaths.get(1));
                    RequestBody fileBody3 = RequestBody.create(OCTET_STREAM_TYPE, file3);
                    JSONArray jsonArray = new JSONArray();
                    try {
                        jsonArray.put(new JSONObject().put(file2.getName(), fileBody2));
                        jsonArray.put(new JSONObject().put(file3.getName(), fileBody3));
                    } catch (JSONException e) {
                        // If either put throws JSONException, the method returns before any
                        // request is made and the callback is never called.
                        return;
                    }
                    // requestBody is the MultipartBody variable declared under case 0. All cases
                    // of one switch share a scope, so it is reassigned here, and a change to its
                    // declaration there affects this case too.
                    requestBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("msg", msgs[0])
                            .addFormDataPart("device_id", AppConfig.deviceSerial)
                            .addFormDataPart("images", file2.getName(), fileBody2)
                            .addFormDataPart("images2", file3.getName(), fileBody3)
                            .addFormDataPart("app_id", "YOUR_APP_ID")
                            .build();
                    request = new Request.Builder()
                            .url(url)
                            .post(requestBody)
                            .build();
                    // Logs the device serial and message text at debug level under tag HttpUtil.
                    // This is the only case that logs.
                    Log.d("HttpUtil", "device_id: " + AppConfig.deviceSerial
                            + "\t app_id: YOUR_APP_ID\t msg: " + msgs[0]);
                    client = uploadClient;
                    break;
                case 3:
                    File file5 = new File(filePaths.get(0));
                    RequestBody fileBody5 = RequestBody.create(OCTET_STREAM_TYPE, file5);
                    File file6 = new File(filePaths.get(1));
                    RequestBody fileBody6 = RequestBody.create(OCTET_STREAM_TYPE, file6);
                    File file7 = new File(filePaths.get(2));
                    RequestBody fileBody7 = RequestBody.create(OCTET_STREAM_TYPE, file7);
                    RequestBody requestBody5 = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("msg", msgs[0])
                            .addFormDataPart("device_id", AppConfig.deviceSerial)
                            .addFormDataPart("images", file5.getName(), fileBody5)
                            .addFormDataPart("images2", file6.getName(), fileBody6)
                            .addFormDataPart("images3", file7.getName(), fileBody7)
                            .addFormDataPart("app_id", "YOUR_APP_ID")
                            .build();
                    request = new Request.Builder()
                            .url(url)
                            .post(requestBody5)
                            .build();
                    client = uploadClient;
                    break;
                case 4:
                    // The four files go to images, images2, images3 and images4 in list order.
                    // Part names come from File.getName, so only the last path segment of each
                    // path is sent.
                    File file8 = new File(filePaths.get(0));
                    RequestBody fileBody8 = RequestBody.create(OCTET_STREAM_TYPE, file8);
                    File file9 = new File(filePaths.get(1));
                    RequestBody fileBody9 = RequestBody.create(OCTET_STREAM_TYPE, file9);
                    File file10 = new File(filePaths.get(2));
                    RequestBody fileBody10 = RequestBody.create(OCTET_STREAM_TYPE, file10);
                    File file11 = new File(filePaths.get(3));
                    RequestBody fileBody11 = RequestBody.create(OCTET_STREAM_TYPE, file11);
                    RequestBody requestBody6 = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("msg", msgs[0])
                            .addFormDataPart("device_id", AppConfig.deviceSerial)
                            .addFormDataPart("images", file8.getName(), fileBody8)
                            .addFormDataPart("images2", file9.getName(), fileBody9)
                            .addFormDataPart("images3", file10.getName(), fileBody10)
                            .addFormDataPart("images4", file11.getName(), fileBody11)
                            .addFormDataPart("app_id", "YOUR_APP_ID")
                            .build();
                    request = new Request.Builder()
                            .url(url)
                            .post(requestBody6)
                            .build();
                    client = uploadClient;
                    break;
                default:
                    return;
            }
        } else if (msgCount == 2) {
            // These cases use the same field layouts as under msgCount 1, with msgs[1] added as
            // "phone" right after device_id. Parts are written in builder call order, so the
            // server receives phone before the images.
            switch (imageCount) {
                case 0:
                    MultipartBody requestBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("msg", msgs[0])
                            .addFormDataPart("device_id", AppConfig.deviceSerial)
                            .addFormDataPart("phone", msgs[1])
                            .addFormDataPart("images", "")
                            .addFormDataPart("app_id", "YOUR_APP_ID")
                            .build();
                    request = new Request.Builder()
                            .url(url)
                            .post(requestBody)
                            .build();
                    break;
                case 1:
                    File file = new File(filePaths.get(0));
                    RequestBody fileBody = RequestBody.create(OCTET_STREAM_TYPE, file);
                    RequestBody requestBody1 = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("msg", msgs[0])
                            .addFormDataPart("device_id", AppConfig.deviceSerial)
                            .addFormDataPart("phone", msgs[1])
                            .addFormDataPart("images", file.getName(), fileBody)
                            .addFormDataPart("app_id", "YOUR_APP_ID")
                            .build();
                    request = new Request.Builder()
                            .url(url)
                            .post(requestBody1)
                            .build();
                    break;
                case 2:
                    File file2 = new File(filePaths.get(0));
                    RequestBody fileBody2 = RequestBody.create(OCTET_STREAM_TYPE, file2);
                    File file3 = new File(filePaths.get(1));
                    RequestBody fileBody3 = RequestBody.create(OCTET_STREAM_TYPE, file3);
                    // Like case 2 above, this reuses the requestBody variable declared under this
                    // switch's case 0, since the cases share one scope.
                    requestBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("msg", msgs[0])
                            .addFormDataPart("device_id", AppConfig.deviceSerial)
                            .addFormDataPart("phone", msgs[1])
                            .addFormDataPart("images", file2.getName(), fileBody2)
                            .addFormDataPart("images2", file3.getName(), fileBody3)
                            .addFormDataPart("app_id", "YOUR_APP_ID")
                            .build();
                    request = new Request.Builder()
                            .url(url)
                            .post(requestBody)
                            .build();
                    break;
                case 3:
                    File file5 = new File(filePaths.get(0));
                    RequestBody fileBody5 = RequestBody.create(OCTET_STREAM_TYPE, file5);
                    File file6 = new File(filePaths.get(1));
                    RequestBody fileBody6 = RequestBody.create(OCTET_STREAM_TYPE, file6);
                    File file7 = new File(filePaths.get(2));
                    RequestBody fileBody7 = RequestBody.create(OCTET_STREAM_TYPE, file7);
                    RequestBody requestBody5 = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("msg", msgs[0])
                            .addFormDataPart("device_id", AppConfig.deviceSerial)
                            .addFormDataPart("phone", msgs[1])
                            .addFormDataPart("images", file5.getName(), fileBody5)
                            .addFormDataPart("images2", file6.getName(), fileBody6)
                            .addFormDataPart("images3", file7.getName(), fileBody7)
                            .addFormDataPart("app_id", "YOUR_APP_ID")
                            .build();
                    request = new Request.Builder()
                            .url(url)
                            .post(requestBody5)
                            .build();
                    break;
                case 4:
                    File file8 = new File(filePaths.get(0));
                    RequestBody fileBody8 = RequestBody.create(OCTET_STREAM_TYPE, file8);
                    File file9 = new File(filePaths.get(1));
                    RequestBody fileBody9 = RequestBody.create(OCTET_STREAM_TYPE, file9);
                    File file10 = new File(filePaths.get(2));
                    RequestBody fileBody10 = RequestBody.create(OCTET_STREAM_TYPE, file10);
                    File file11 = new File(filePaths.get(3));
                    RequestBody fileBody11 = RequestBody.create(OCTET_STREAM_TYPE, file11);
                    RequestBody requestBody6 = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("msg", msgs[0])
                            .addFormDataPart("device_id", AppConfig.deviceSerial)
                            .addFormDataPart("phone", msgs[1])
                            .addFormDataPart("images", file8.getName(), fileBody8)
                            .addFormDataPart("images2", file9.getName(), fileBody9)
                            .addFormDataPart("images3", file10.getName(), fileBody10)
                            .addFormDataPart("images4", file11.getName(), fileBody11)
                            .addFormDataPart("app_id", "YOUR_APP_ID")
                            .build();
                    request = new Request.Builder()
                            .url(url)
                            .post(requestBody6)
                            .build();
                    break;
                default:
                    return;
            }
        } else {
            return;
        }
        // Only a case that built request reaches this line, because every other path has already
        // returned, so request is always assigned here.
        client.newCall(request).enqueue(callback);
    }

    /**
     * Posts a JSON object to AppConfig.bluetoothActiveUrl through postJson with defaultClient. The
     * object holds the device serial, the headset address and name from BluetoothHeadsetUtil's
     * static fields, the OS type, Build.MODEL, serialCode and a fixed company string.
     */
    public static void activate(String serialCode, Callback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            // org.json's put removes the mapping for a null value, so a null headset address or
            // name leaves that key out of the body.
            jsonObject.put("device_id", AppConfig.deviceSerial)
                    .put("address", BluetoothHeadsetUtil.headsetAddress)
                    .put("name", BluetoothHeadsetUtil.headsetName)
                    .put("ostype", "Android")
                    .put("phonemodel", Build.MODEL)
                    .put("serialcode", serialCode)
                    .put("company", "examplecorp");
            postJson(AppConfig.bluetoothActiveUrl, jsonObject.toString(), callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
