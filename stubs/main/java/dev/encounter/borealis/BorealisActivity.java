/*
 * Stand-in for dev.encounter.borealis.BorealisActivity, another maker's activity that is not here.
 * The app only calls deliverArguments, which keeps the URL and the arguments on the activity.
 */
package dev.encounter.borealis;

import android.app.Activity;

public class BorealisActivity extends Activity {
    public String url;
    public String[] arguments;

    public static void deliverArguments(BorealisActivity activity, String url, String[] arguments) {
        activity.url = url;
        activity.arguments = arguments;
    }
}
