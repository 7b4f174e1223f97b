package com.pelledor.alade.util;

import android.os.Build;
import android.util.Log;

import c.Call;
import c.Callback;
import c.FormBody;
import c.MediaType;
import c.MultipartBody;
import c.OkHttpClient;
import c.Request;
import c.RequestBody;

import com.pelledor.alade.AppConfig;
import com.pelledor.alade.speech.BluetoothHeadsetUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All requests share three static clients. Their builders take 6, 15 and 500 seconds respectively.
 */
public class HttpClient {
    private static final OkHttpClient defaultClient = new OkHttpClient.Builder()
            .a(6L, TimeUnit.SECONDS)
            .a();

    private static final OkHttpClient uploadClient = new OkHttpClient.Builder()
            .a(500L, TimeUnit.SECONDS)
            .b(500L, TimeUnit.SECONDS)
            .a();

    private static final OkHttpClient mediumClient = new OkHttpClient.Builder()
            .a(15L, TimeUnit.SECONDS)
            .a();

    private static final MediaType JSON_TYPE = MediaType.a("application/json; charset=utf-8");
    private static final MediaType OCTET_STREAM_TYPE = MediaType.a("application/octet-stream; charset=utf-8");
    private static final MediaType JPG_TYPE = MediaType.a("image/jpg");

    public static void getAsync(String url, Callback callback) {
        // This accepts only non-empty URLs starting with "http", which also covers "https".
        // Anything else invokes the callback synchronously with null arguments, so the handler
        // must accept nulls.
        if (StringUtil.isEmpty(url) || !url.startsWith("http")) {
            callback.a((Call) null, (IOException) null);
            return;
        }
        Request request = new Request.Builder()
                .a(url)
                .a();
        defaultClient.a(request).a(callback);
    }

    public static void postQuery(String url, String query, Callback callback) {
        RequestBody requestBody = new FormBody.Builder()
                .a("q", query)
                .a();
        Request request = new Request.Builder()
                .a(url)
                .a(requestBody)
                .a();
        defaultClient.a(request).a(callback);
    }

    /**
     * Only the first vararg is read. Passing true selects mediumClient, and no argument means
     * defaultClient.
     */
    public static void postJson(String url, String json, Callback callback, boolean... isMedium) {
        RequestBody requestBody = RequestBody.a(JSON_TYPE, json);
        Request request = new Request.Builder()
                .a(url)
                .a(requestBody)
                .a();
        OkHttpClient client = defaultClient;
        if (isMedium.length > 0 && isMedium[0]) {
            client = mediumClient;
        }
        client.a(request).a(callback);
    }

    /**
     * networkCount 1 or 2 chooses the field set. With 2, a "phone" field comes from msgs[1], so
     * msgs needs at least networkCount entries. imageCount 0 to 4 needs at least that many
     * filePaths, which are sent as images, images2, images3 and images4. Any other networkCount or
     * imageCount returns without calling the callback.
     */
    public static void uploadImages(String url, String[] msgs, int networkCount, ArrayList<String> filePaths, int imageCount, Callback callback) {
        Request request;
        OkHttpClient client = defaultClient;
        if (networkCount == 1) {
            switch (imageCount) {
                case 0:
                    // With no images, "images" is still sent, as an empty text field.
                    MultipartBody requestBody = new MultipartBody.Builder()
                            .a(MultipartBody.e)
                            .a("msg", msgs[0])
                            .a("device_id", AppConfig.deviceSerial)
                            .a("app_id", "YOUR_APP_ID")
                            .a("images", "")
                            .a();
                    request = new Request.Builder()
                            .a(url)
                            .a(requestBody)
                            .a();
                    break;
                case 1:
                    File file = new File(filePaths.get(0));
                    RequestBody fileBody = RequestBody.a(OCTET_STREAM_TYPE, file);
                    RequestBody requestBody1 = new MultipartBody.Builder()
                            .a(MultipartBody.e)
                            .a("msg", msgs[0])
                            .a("device_id", AppConfig.deviceSerial)
                            .a("phone", "")
                            .a("app_id", "YOUR_APP_ID")
                            .a("images", file.getName(), fileBody)
                            .a();
                    request = new Request.Builder()
                            .a(url)
                            .a(requestBody1)
                            .a();
                    // Only requests under networkCount 1 that carry images switch to uploadClient.
                    // Every networkCount 2 request stays on defaultClient.
                    client = uploadClient;
                    break;
                case 2:
                    File file2 = new File(filePaths.get(0));
                    RequestBody fileBody2 = RequestBody.a(OCTET_STREAM_TYPE, file2);
                    File file3 = new File(filePaths.get(1));
                    RequestBody fileBody3 = RequestBody.a(OCTET_STREAM_TYPE, file3);
                    JSONArray jsonArray = new JSONArray();
                    try {
                        jsonArray.put(new JSONObject().put(file2.getName(), fileBody2));
                        jsonArray.put(new JSONObject().put(file3.getName(), fileBody3));
                    } catch (JSONException e) {
                        return;
                    }
                    requestBody = new MultipartBody.Builder()
                            .a(MultipartBody.e)
                            .a("msg", msgs[0])
                            .a("device_id", AppConfig.deviceSerial)
                            .a("images", file2.getName(), fileBody2)
                            .a("images2", file3.getName(), fileBody3)
                            .a("app_id", "YOUR_APP_ID")
                            .a();
                    request = new Request.Builder()
                            .a(url)
                            .a(requestBody)
                            .a();
                    // This logs the device id and message text.
                    Log.d("HttpUtil", "device_id: " + AppConfig.deviceSerial
                            + "\t app_id: YOUR_APP_ID\t msg: " + msgs[0]);
                    client = uploadClient;
                    break;
                case 3:
                    File file5 = new File(filePaths.get(0));
                    RequestBody fileBody5 = RequestBody.a(OCTET_STREAM_TYPE, file5);
                    File file6 = new File(filePaths.get(1));
                    RequestBody fileBody6 = RequestBody.a(OCTET_STREAM_TYPE, file6);
                    File file7 = new File(filePaths.get(2));
                    RequestBody fileBody7 = RequestBody.a(OCTET_STREAM_TYPE, file7);
                    RequestBody requestBody5 = new MultipartBody.Builder()
                            .a(MultipartBody.e)
                            .a("msg", msgs[0])
                            .a("device_id", AppConfig.deviceSerial)
                            .a("images", file5.getName(), fileBody5)
                            .a("images2", file6.getName(), fileBody6)
                            .a("images3", file7.getName(), fileBody7)
                            .a("app_id", "YOUR_APP_ID")
                            .a();
                    request = new Request.Builder()
                            .a(url)
                            .a(requestBody5)
                            .a();
                    client = uploadClient;
                    break;
                case 4:
                    File file8 = new File(filePaths.get(0));
                    RequestBody fileBody8 = RequestBody.a(OCTET_STREAM_TYPE, file8);
                    File file9 = new File(filePaths.get(1));
                    RequestBody fileBody9 = RequestBody.a(OCTET_STREAM_TYPE, file9);
                    File file10 = new File(filePaths.get(2));
                    RequestBody fileBody10 = RequestBody.a(OCTET_STREAM_TYPE, file10);
                    File file11 = new File(filePaths.get(3));
                    RequestBody fileBody11 = RequestBody.a(OCTET_STREAM_TYPE, file11);
                    RequestBody requestBody6 = new MultipartBody.Builder()
                            .a(MultipartBody.e)
                            .a("msg", msgs[0])
                            .a("device_id", AppConfig.deviceSerial)
                            .a("images", file8.getName(), fileBody8)
                            .a("images2", file9.getName(), fileBody9)
                            .a("images3", file10.getName(), fileBody10)
                            .a("images4", file11.getName(), fileBody11)
                            .a("app_id", "YOUR_APP_ID")
                            .a();
                    request = new Request.Builder()
                            .a(url)
                            .a(requestBody6)
                            .a();
                    client = uploadClient;
                    break;
                default:
                    return;
            }
        } else if (networkCount == 2) {
            switch (imageCount) {
                case 0:
                    MultipartBody requestBody = new MultipartBody.Builder()
                            .a(MultipartBody.e)
                            .a("msg", msgs[0])
                            .a("device_id", AppConfig.deviceSerial)
                            .a("phone", msgs[1])
                            .a("images", "")
                            .a("app_id", "YOUR_APP_ID")
                            .a();
                    request = new Request.Builder()
                            .a(url)
                            .a(requestBody)
                            .a();
                    break;
                case 1:
                    File file = new File(filePaths.get(0));
                    RequestBody fileBody = RequestBody.a(OCTET_STREAM_TYPE, file);
                    RequestBody requestBody1 = new MultipartBody.Builder()
                            .a(MultipartBody.e)
                            .a("msg", msgs[0])
                            .a("device_id", AppConfig.deviceSerial)
                            .a("phone", msgs[1])
                            .a("images", file.getName(), fileBody)
                            .a("app_id", "YOUR_APP_ID")
                            .a();
                    request = new Request.Builder()
                            .a(url)
                            .a(requestBody1)
                            .a();
                    break;
                case 2:
                    File file2 = new File(filePaths.get(0));
                    RequestBody fileBody2 = RequestBody.a(OCTET_STREAM_TYPE, file2);
                    File file3 = new File(filePaths.get(1));
                    RequestBody fileBody3 = RequestBody.a(OCTET_STREAM_TYPE, file3);
                    requestBody = new MultipartBody.Builder()
                            .a(MultipartBody.e)
                            .a("msg", msgs[0])
                            .a("device_id", AppConfig.deviceSerial)
                            .a("phone", msgs[1])
                            .a("images", file2.getName(), fileBody2)
                            .a("images2", file3.getName(), fileBody3)
                            .a("app_id", "YOUR_APP_ID")
                            .a();
                    request = new Request.Builder()
                            .a(url)
                            .a(requestBody)
                            .a();
                    break;
                case 3:
                    File file5 = new File(filePaths.get(0));
                    RequestBody fileBody5 = RequestBody.a(OCTET_STREAM_TYPE, file5);
                    File file6 = new File(filePaths.get(1));
                    RequestBody fileBody6 = RequestBody.a(OCTET_STREAM_TYPE, file6);
                    File file7 = new File(filePaths.get(2));
                    RequestBody fileBody7 = RequestBody.a(OCTET_STREAM_TYPE, file7);
                    RequestBody requestBody5 = new MultipartBody.Builder()
                            .a(MultipartBody.e)
                            .a("msg", msgs[0])
                            .a("device_id", AppConfig.deviceSerial)
                            .a("phone", msgs[1])
                            .a("images", file5.getName(), fileBody5)
                            .a("images2", file6.getName(), fileBody6)
                            .a("images3", file7.getName(), fileBody7)
                            .a("app_id", "YOUR_APP_ID")
                            .a();
                    request = new Request.Builder()
                            .a(url)
                            .a(requestBody5)
                            .a();
                    break;
                case 4:
                    File file8 = new File(filePaths.get(0));
                    RequestBody fileBody8 = RequestBody.a(OCTET_STREAM_TYPE, file8);
                    File file9 = new File(filePaths.get(1));
                    RequestBody fileBody9 = RequestBody.a(OCTET_STREAM_TYPE, file9);
                    File file10 = new File(filePaths.get(2));
                    RequestBody fileBody10 = RequestBody.a(OCTET_STREAM_TYPE, file10);
                    File file11 = new File(filePaths.get(3));
                    RequestBody fileBody11 = RequestBody.a(OCTET_STREAM_TYPE, file11);
                    RequestBody requestBody6 = new MultipartBody.Builder()
                            .a(MultipartBody.e)
                            .a("msg", msgs[0])
                            .a("device_id", AppConfig.deviceSerial)
                            .a("phone", msgs[1])
                            .a("images", file8.getName(), fileBody8)
                            .a("images2", file9.getName(), fileBody9)
                            .a("images3", file10.getName(), fileBody10)
                            .a("images4", file11.getName(), fileBody11)
                            .a("app_id", "YOUR_APP_ID")
                            .a();
                    request = new Request.Builder()
                            .a(url)
                            .a(requestBody6)
                            .a();
                    break;
                default:
                    return;
            }
        } else {
            return;
        }
        // This is the single send point for every branch that did not return early.
        client.a(request).a(callback);
    }

    /**
     * The Bluetooth values are read from BluetoothHeadsetUtil's static fields at call time. If
     * building the JSON fails, it is only logged and the callback is never called.
     */
    public static void reportDeviceInfo(String serialCode, Callback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("device_id", AppConfig.deviceSerial)
                    .put("address", BluetoothHeadsetUtil.bAddress)
                    .put("name", BluetoothHeadsetUtil.bName)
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
