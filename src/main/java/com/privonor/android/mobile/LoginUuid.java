package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.UUID;

/**
 * The UUID of a Privonor login project.
 */
public final class LoginUuid {
    @NonNull private final UUID uuid;

    private LoginUuid(@NonNull UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * Text that isn't a UUID gives a left Error.
     */
    public static Either<Error, LoginUuid> create(String uuid) {
        try {
            return Either.right(new LoginUuid(UUID.fromString(uuid)));
        } catch (Exception e) {
            return Either.left(Error.of(e, "Invalid login UUID (uuid=%s)", uuid));
        }
    }

    @NonNull
    public UUID toUuid() {
        return uuid;
    }

    @NonNull
    @Override
    public String toString() {
        return uuid.toString();
    }
}
