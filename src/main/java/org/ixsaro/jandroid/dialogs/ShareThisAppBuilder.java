/*
 * Builds and launches a plain-text share intent for the app. A caller creates a builder with the
 * message text and chains optional settings: a Firebase event, a store link with an optional
 * campaign source, and a subject. It then calls createIntentAndFire to open a chooser, or
 * createIntent to get the intent alone. Settings sit in mutable fields that are read only when the
 * intent is built. appLink is a static helper that also works without a builder.
 */
package org.ixsaro.jandroid.dialogs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.ixsaro.jandroid.R;
import org.ixsaro.jandroid.utils.StringUtils;

public class ShareThisAppBuilder {

    /**
     * Ready-made campaign sources for appendAppLink(CharSequence); they contain no spaces or
     * reserved characters, so appLink passes them through unchanged.
     */
    public static final String CAMPAIGN_SOURCE_APP_BANNER = "share_app_banner";
    public static final String CAMPAIGN_SOURCE_APP_DIALOG = "share_app_dialog";
    public static final String CAMPAIGN_SOURCE_APP_MENU = "share_app_menu";
    private final Context context;
    private final CharSequence text;
    private boolean appendAppLink;
    private CharSequence subject;
    /**
     * Null unless set through appendAppLink(CharSequence); a null source yields a link with no
     * referrer.
     */
    private CharSequence appLinkCampaignSource;
    private boolean withFirebase;

    public ShareThisAppBuilder(@NonNull Context context, @NonNull CharSequence text) {
        this.context = context;
        this.text = text;
    }

    public static ShareThisAppBuilder newBuilder(@NonNull Context context, @NonNull CharSequence text) {
        return new ShareThisAppBuilder(context, text);
    }

    /**
     * Add firebase event
     */
    @NonNull
    public ShareThisAppBuilder enableFirebase() {
        withFirebase = true;
        return this;
    }

    @NonNull
    public ShareThisAppBuilder appendAppLink() {
        this.appendAppLink = true;
        return this;
    }

    /**
     * Append application link with campaign source to the shared text
     *
     * @param campaignSource campaignSource
     */
    @NonNull
    public ShareThisAppBuilder appendAppLink(CharSequence campaignSource) {
        // The append flag is set first, so passing null or blank text still appends a link, just
        // without a referrer.
        appendAppLink();
        this.appLinkCampaignSource = campaignSource;
        return this;
    }

    @NonNull
    public ShareThisAppBuilder subject(@Nullable CharSequence subject) {
        this.subject = subject;
        return this;
    }

    @NonNull
    public static String appLink(@NonNull Context context, @Nullable CharSequence campaignSource) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://play.google.com/store/apps/details?id=").append(context.getPackageName());


        // Example: campaign " app menu " trims to "app menu", becomes "app_menu", and adds
        // "&referrer=utm_source%3Dapp_menu", where %3D is the encoded equals sign. Null or
        // whitespace-only text leaves only the store link.
        if (campaignSource != null) {
            String str = campaignSource.toString().trim();

            if (str.length() > 0) {
                str = str.replace(' ', '_');
                try {
                    str = URLEncoder.encode(str, "utf-8");
                    sb.append("&referrer=utm_source%3D").append(str);
                } catch (UnsupportedEncodingException e) {
                    // An encoding failure only drops the referrer; the bare store link is still
                    // returned.
                    Log.w(ShareThisAppBuilder.class.getSimpleName(), "Unable to encode \"" + campaignSource + "\" (utf-8)", e);
                }
            }
        }

        return sb.toString();
    }

    public void createIntentAndFire() {
        // The analytics event is logged before the chooser opens, whether or not the user then
        // shares anything.
        if (withFirebase) {
            new FirebaseSupportInSeparatedClass().fire(context);
        }
        final Intent shareIntent = createIntent();
        // The chooser title comes from the share_this_app_title string resource.
        final CharSequence title = context.getText(R.string.share_this_app_title);
        context.startActivity(Intent.createChooser(shareIntent, title));
    }

    public Intent createIntent() {
        final StringBuilder sb = new StringBuilder(text);
        if (appendAppLink) {
            // The link goes on its own line after the caller's text, e.g. "Try it" becomes "Try
            // it" plus a newline and the store URL.
            sb.append('\n').append(appLink(context, appLinkCampaignSource));
        }
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());

        // An explicit subject wins. Otherwise the application's plain label is used, then its
        // label resource. With neither, no subject extra is set.
        if (subject != null) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        } else {
            final ApplicationInfo applicationInfo = context.getApplicationInfo();
            final String label;
            if (!StringUtils.hasText(applicationInfo.nonLocalizedLabel)) {
                if (applicationInfo.labelRes != 0) {
                    label = context.getString(applicationInfo.labelRes);
                } else {
                    label = null;
                }
            } else {
                label = applicationInfo.nonLocalizedLabel.toString();
            }
            if (label != null) {
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, label);
            }
        }
        return shareIntent;
    }

}
