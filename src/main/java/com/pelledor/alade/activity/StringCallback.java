package com.pelledor.alade.activity;

/**
 * Callback that delivers a single string result, such as a picked image path.
 */
interface StringCallback {
    void onResult(String result);
}
