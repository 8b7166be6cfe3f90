/*
 * Shows a "what's new" dialog listing the changes between the version code stored on the previous
 * launch and the current one. The constructor reads the last version and at once stores the
 * current one, so only a WhatsNew built before that write sees the gap. Change texts come from an
 * XML resource of entry elements keyed by version code. getItems parses that resource once per
 * instance and keeps the texts whose key falls in the range. showIfShould checks shouldShow, then
 * builds and shows the dialog one second later on the calling thread's Handler, and marks the
 * instance read.
 */
package org.ixsaro.jandroid.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.ixsaro.jandroid.R;

public class WhatsNew {
    private static final String TAG = "WhatsNew";
    private final Activity activity;
    /**
     * -1 when nothing is stored, which shouldShow treats as a first run.
     */
    private final int verLast;
    /**
     * -1 when the package lookup fails, which makes verCurrent > verLast false for any stored
     * version.
     */
    private final int verCurrent;
    private final int resId;
    /**
     * Set once the dialog has been shown; shouldShow then returns false for this instance.
     */
    private boolean read;
    @Nullable
    private String[] xmlData;
    private boolean showOnFirstRun;

    public WhatsNew(Activity activity, int resId) {
        this.activity = activity;
        final Context ctx = activity.getApplicationContext();
        this.resId = resId;
        final SharedPreferences prefs = ctx.getSharedPreferences(
                WhatsNew.class.getName(), Context.MODE_PRIVATE);
        final String packageName = ctx.getPackageName();
        verLast = prefs.getInt(packageName, -1);

        final PackageManager pm = ctx.getPackageManager();
        int version = -1;
        if (pm != null) {
            try {
                version = pm.getPackageInfo(packageName, 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "Cannot find package for name \"" + packageName + "\"");
            }
        }
        this.verCurrent = version;
        SharedPreferences.Editor editor = prefs.edit();
        // Stored before any dialog is shown, so a launch that never shows the dialog still counts
        // as having seen this version.
        editor.putInt(packageName, verCurrent);
        editor.apply();
    }

    public WhatsNew showOnFirstRun() {
        showOnFirstRun = true;
        return this;
    }

    public boolean shouldShow() {

        if (read) {
            return false;
        }

        // On a first install nothing is shown unless showOnFirstRun was called; then, with verLast
        // -1, every entry up to the current version qualifies.
        if (verLast <= 0 && !showOnFirstRun) { // first run
            return false;
        }

        // Example: last 3 and current 5 lists items from entries 4 and 5; an unchanged or lower
        // version shows nothing.
        if (verCurrent > verLast) {
            return getItems().length > 0;
        }

        return false;
    }

    public boolean showIfShould() {
        return showIfShould(null);
    }

    public boolean showIfShould(@Nullable final AlertDialogBuilderCallback dialogBuilderCallback) {

        final boolean shouldShow = shouldShow();

        if (shouldShow) {
            // new Handler() binds to the calling thread's Looper, so showIfShould must be called
            // on a thread that has one, normally the UI thread.
            final Handler handler = new Handler();
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Checked again after the delay, because another scheduled run may have shown
                    // the dialog and set read meanwhile.
                    if (!shouldShow()) {
                        return;
                    }
                    // Without window focus nothing is shown and read stays false, although
                    // showIfShould already returned true; a later call can schedule another try.
                    if (activity.hasWindowFocus()) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setPositiveButton(R.string.welcome_close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        final ViewGroup root = (ViewGroup) View.inflate(activity, R.layout.whatsnew, null);
                        builder.setView(root);

                        // Each item gets its own row inflated from whatsnew_row and appended to
                        // the root layout in list order.
                        for (String item : getItems()) {

                            @SuppressLint("InflateParams")
                            final LinearLayout row = (LinearLayout) View.inflate(activity, R.layout.whatsnew_row, null);

                            final TextView text = row.findViewById(R.id.whatsnew_item_text);
                            text.setText(item);

                            root.addView(row);
                        }

                        // The callback runs after the rows are added and before create(), so it
                        // can add buttons or change the title.
                        if (dialogBuilderCallback != null) {
                            dialogBuilderCallback.beforeBuild(builder);
                        }

                        final AlertDialog alertDialog = builder.create();

                        alertDialog.show();

                        markAsRead();
                    }
                }
            };
            // The delay is 1000 ms; returning true only means a show was scheduled, not that it
            // happened.
            handler.postDelayed(runnable, 1000);
            return true;
        }

        return false;
    }

    private void markAsRead() {
        read = true;
    }

    /**
     * Synchronized so concurrent callers share one parse per instance. A null map, caused by an
     * entry without a key attribute, raises IllegalArgumentException; a parse error yields an
     * empty map and so no items.
     */
    private synchronized String[] getItems() {
        if (xmlData == null) {
            final Map<Integer, List<String>> map = getHashMapResource(activity, resId);
            if (map == null) {
                throw new IllegalArgumentException("Cannot find resource for what's new map. (" + resId + ")");
            }

            List<String> listData = new LinkedList<>();

            for (Map.Entry<Integer, List<String>> e : map.entrySet()) {
                // The key range is (verLast, verCurrent]: with last 3 and current 5, entry 3 is
                // excluded and entry 5 included. Items keep XML entry order because the map is a
                // LinkedHashMap.
                if (e.getKey() > verLast && e.getKey() <= verCurrent) {
                    Log.v(TAG, "Version: " + e.getKey() +
                            " value:" + e.getValue());
                    listData.addAll(e.getValue());
                }
            }
            final String[] data = new String[listData.size()];
            this.xmlData = listData.toArray(data);
        }
        return xmlData;
    }


    /**
     * Expects a map element holding entry elements, each with a numeric key attribute and text
     * content. Returns null when an entry lacks a key. Returns an empty map when parsing throws,
     * including when parseInt rejects a non-numeric key.
     */
    private static Map<Integer, List<String>> getHashMapResource(Context ctx, int hashMapResId) {
        Map<Integer, List<String>> map = new LinkedHashMap<>();
        XmlResourceParser parser = ctx.getResources().getXml(hashMapResId);
        String key = null;
        List<String> value = null;
        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("map")) {
                            // A map start tag discards any entries collected so far.
                            map = new LinkedHashMap<>();
                        } else if (parser.getName().equals("entry")) {
                            value = new LinkedList<>();
                            key = parser.getAttributeValue(null, "key");
                            if (null == key) {
                                parser.close();
                                return null;
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("entry")) {
                            // Entries with no text are skipped; a repeated key replaces the
                            // earlier entry's texts while keeping its original position.
                            if (value != null && !value.isEmpty()) {
                                map.put(Integer.parseInt(key), value);
                            }
                            key = null;
                            value = null;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        if (key == null) {
                            // values are only read inside an entry with a key
                            break;
                        }
                        // Each text event inside an entry becomes one item; text outside an entry
                        // is ignored by the key check above.
                        value.add(parser.getText());
                    case XmlPullParser.START_DOCUMENT:
                    case XmlPullParser.END_DOCUMENT:
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            Log.w(TAG, "Error parsing resources", e);
            return Collections.emptyMap();
        } finally {
            parser.close();
        }
        return map;
    }

    /**
     * Receives the dialog builder just before the dialog is built and shown.
     */
    public interface AlertDialogBuilderCallback {
        void beforeBuild(AlertDialog.Builder builder);
    }
}
