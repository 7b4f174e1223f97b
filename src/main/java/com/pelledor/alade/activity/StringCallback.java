package com.pelledor.alade.activity;

/**
 * Callback that delivers a single string result, a request id.
 */
interface StringCallback {
    void onResult(String requestId);
}
