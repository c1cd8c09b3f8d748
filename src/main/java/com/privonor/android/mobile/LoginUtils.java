package com.privonor.android.mobile;

import androidx.annotation.NonNull;

public final class LoginUtils {
    private LoginUtils() {
    }

    /**
     * A social network whose access token the login service takes.
     */
    public enum SocialProvider {
        APPLE("apple"),
        FACEBOOK("facebook"),
        GOOGLE("google");

        @NonNull private final String name;

        SocialProvider(@NonNull String name) {
            this.name = name;
        }

        /**
         * The provider's path segment in the login service's URLs.
         */
        @NonNull
        public String getName() {
            return name;
        }
    }
}
