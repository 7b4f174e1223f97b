/*
 * Wraps a single Intent fixed at construction. It has no setter.
 */
package com.pelledor.alade.model2;

import android.content.Intent;

public class IntentHolder {
    private Intent intent;

    public IntentHolder(Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }

}
