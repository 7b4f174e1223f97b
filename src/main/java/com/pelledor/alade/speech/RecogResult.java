/*
 * Parses the recogniser's JSON into three fields and answers two questions about it: whether the
 * result is final and whether it carries a non-zero error code.
 */
package com.pelledor.alade.speech;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The recogniser's result JSON: results_recognition, result_type and error.
 */
public class RecogResult {
    private String[] resultsRecognition;
    private String resultType;
    private int error;

    /**
     * If the string is malformed, the fields set before the failure are kept. A JSON without
     * results_recognition leaves the array null. A missing error reads as 0, and a missing
     * result_type reads as an empty string.
     */
    public static RecogResult parseJson(String jsonStr) {
        RecogResult result = new RecogResult();
        try {
            JSONObject json = new JSONObject(jsonStr);
            result.error = json.optInt("error");
            result.resultType = json.optString("result_type");
            JSONArray array = json.optJSONArray("results_recognition");
            if (array != null) {
                result.resultsRecognition = new String[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    result.resultsRecognition[i] = array.getString(i);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public String[] getResultsRecognition() {
        return resultsRecognition;
    }

    public boolean isFinalResult() {
        // The constant is compared against the field, so a null type reads as not final.
        return "final_result".equals(resultType);
    }

    public boolean hasError() {
        return error != 0;
    }

    public int getError() {
        return error;
    }
}
