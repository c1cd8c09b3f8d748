package com.privonor.android.payments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.privonor.android.payments.data.AccessToken;
import com.privonor.android.payments.ui.ActivityOrientationLock;
import com.privonor.android.payments.ui.ActivityType;
import com.privonor.android.payments.ui.utils.TrustedWebActivityImageRef;
import com.privonor.android.standin.StandInHttp;

import okhttp3.HttpUrl;

/**
 * Stand-in for the payments SDK's XPayments: builds the pay station's intent, an ACTION_VIEW of
 * the stand-in server's pay page ("/paystation?access_token=..."), and reads the pay station's
 * answer back from a result intent (extras "status", a {@link Status} name, and "invoice_id").
 */
public final class XPayments {
    /** The pay station's outcome as its result intent tells it. */
    public enum Status {
        COMPLETED,
        CANCELLED,
        UNKNOWN
    }

    /** Told when the pay station is closed (true when the payer closed it). */
    public interface PayStationClosedCallback {
        void onClosed(boolean closedByUser);
    }

    private XPayments() {
    }

    public static IntentBuilder createIntentBuilder(Activity activity) {
        return new IntentBuilder(activity);
    }

    /** Collects the pay station's settings and builds its intent. */
    public static final class IntentBuilder {
        private final Context context;
        private AccessToken accessToken;
        private boolean sandbox;
        private String redirectUriHost;
        private ActivityType activityType;
        private boolean forceSystemBrowser;
        private ActivityOrientationLock orientationLock;
        private TrustedWebActivityImageRef image;
        private PayStationClosedCallback closedCallback;

        public IntentBuilder(Context context) {
            this.context = context;
        }

        public IntentBuilder accessToken(AccessToken value) {
            accessToken = value;
            return this;
        }

        public IntentBuilder isSandbox(boolean value) {
            sandbox = value;
            return this;
        }

        public IntentBuilder setPayStationClosedCallback(PayStationClosedCallback value) {
            closedCallback = value;
            return this;
        }

        public IntentBuilder setRedirectUriHost(String value) {
            redirectUriHost = value;
            return this;
        }

        /** null = the SDK's default activity. */
        public IntentBuilder setActivityType(ActivityType value) {
            activityType = value;
            return this;
        }

        public IntentBuilder setForceSystemBrowser(boolean value) {
            forceSystemBrowser = value;
            return this;
        }

        /** null = no orientation lock. */
        public IntentBuilder setActivityOrientationLock(ActivityOrientationLock value) {
            orientationLock = value;
            return this;
        }

        public IntentBuilder setTrustedWebActivityImage(TrustedWebActivityImageRef value) {
            image = value;
            return this;
        }

        /**
         * Builds an ACTION_VIEW intent of the stand-in server's pay page for the access token; the
         * other settings travel as its query parameters.
         *
         * @throws IllegalStateException without an access token or without the base URL property
         */
        public Intent build() {
            if (accessToken == null) {
                throw new IllegalStateException("The pay station needs an access token");
            }
            final HttpUrl.Builder url = StandInHttp.url()
                .addPathSegment("paystation")
                .addQueryParameter("access_token", accessToken.getToken())
                .addQueryParameter("sandbox", String.valueOf(sandbox))
                .addQueryParameter("system_browser", String.valueOf(forceSystemBrowser));
            if (redirectUriHost != null) {
                url.addQueryParameter("redirect_host", redirectUriHost);
            }
            if (activityType != null) {
                url.addQueryParameter("activity", activityType.name());
            }
            if (orientationLock != null) {
                url.addQueryParameter("orientation", orientationLock.name());
            }
            if (image != null) {
                url.addQueryParameter("image", image.toString());
            }
            return new Intent(Intent.ACTION_VIEW, Uri.parse(url.build().toString()));
        }
    }

    /** The pay station's answer read from its result intent. */
    public static final class Result {
        private final Status status;
        private final Long invoiceId;

        private Result(Status status, Long invoiceId) {
            this.status = status;
            this.invoiceId = invoiceId;
        }

        /** Never null: a null intent or an unknown status gives UNKNOWN. */
        @SuppressWarnings("deprecation")
        public static Result fromResultIntent(Intent data) {
            final Bundle extras = data != null ? data.getExtras() : null;
            if (extras == null) {
                return new Result(Status.UNKNOWN, null);
            }
            Status status = Status.UNKNOWN;
            for (Status s : Status.values()) {
                if (s.name().equals(extras.getString("status"))) {
                    status = s;
                }
            }
            final Object invoice = extras.get("invoice_id");
            Long invoiceId = null;
            if (invoice instanceof Number) {
                invoiceId = ((Number) invoice).longValue();
            } else if (invoice instanceof String) {
                try {
                    invoiceId = Long.parseLong((String) invoice);
                } catch (NumberFormatException e) {
                    invoiceId = null;
                }
            }
            return new Result(status, invoiceId);
        }

        public Status getStatus() {
            return status;
        }

        /** The invoice id the pay station gave, or null. */
        public Long getInvoiceId() {
            return invoiceId;
        }
    }
}
