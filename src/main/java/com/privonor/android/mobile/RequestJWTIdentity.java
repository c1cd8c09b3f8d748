/*
 * Pairs a device's name with its id for a JWT request; each string has its own wrapper type, so
 * passing a DeviceId where a DeviceName belongs fails to compile.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * The device that asks for a device JWT.
 */
final class RequestJWTIdentity {
    static final class DeviceName {
        @NonNull final String name;

        DeviceName(@NonNull String name) {
            this.name = name;
        }
    }

    static final class DeviceId {
        @NonNull final String id;

        DeviceId(@NonNull String id) {
            this.id = id;
        }
    }

    @NonNull final DeviceName deviceName;
    @NonNull final DeviceId deviceId;

    RequestJWTIdentity(@NonNull DeviceName deviceName, @NonNull DeviceId deviceId) {
        this.deviceName = deviceName;
        this.deviceId = deviceId;
    }
}
