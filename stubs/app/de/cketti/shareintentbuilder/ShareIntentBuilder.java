/*
 * Stand-in for ShareIntentBuilder (de.cketti.shareintentbuilder), which no registry here serves:
 * shares a text through the system's chooser.
 */
package de.cketti.shareintentbuilder;

import android.app.Activity;
import android.content.Intent;

public class ShareIntentBuilder {

    private final Activity activity;
    private String text;

    private ShareIntentBuilder(Activity activity) {
        this.activity = activity;
    }

    public static ShareIntentBuilder from(Activity activity) {
        return new ShareIntentBuilder(activity);
    }

    public ShareIntentBuilder text(String text) {
        this.text = text;
        return this;
    }

    public void share(String title) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, title));
    }
}
