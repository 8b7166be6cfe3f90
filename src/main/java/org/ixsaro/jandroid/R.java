package org.ixsaro.jandroid;

import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        @StringRes
        public static final int review_doYouLike = 2131492953;
        @StringRes
        public static final int review_emailSubject = 2131492954;
        @StringRes
        public static final int review_likeNo = 2131492955;
        @StringRes
        public static final int review_likeYes = 2131492956;
        @StringRes
        public static final int review_no = 2131492957;
        @StringRes
        public static final int review_notNow = 2131492958;
        @StringRes
        public static final int review_pleaseFeedback = 2131492959;
        @StringRes
        public static final int review_pleaseRecommend = 2131492960;
        @StringRes
        public static final int review_yes = 2131492961;
        @StringRes
        public static final int share_this_app_title = 2131492970;
        @StringRes
        public static final int std_share_with_friend = 2131492972;
        @StringRes
        public static final int std_thank_you = 2131492973;
        @StringRes
        public static final int welcome_close = 2131492976;
        @StringRes
        public static final int welcome_title = 2131492977;
        @StringRes
        public static final int whatsnew_title = 2131492978;

    }

    public static final class layout {
        private layout() {
        }

        @LayoutRes
        public static final int whatsnew = 2131296307;
        @LayoutRes
        public static final int whatsnew_row = 2131296308;

    }

    public static final class id {
        private id() {
        }

        @IdRes
        public static final int whatsnew_item_text = 2131165354;

    }
}
