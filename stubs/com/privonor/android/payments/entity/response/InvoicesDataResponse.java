package com.privonor.android.payments.entity.response;

/**
 * Stand-in for the payments SDK's InvoicesDataResponse; only its Status is used. The order of
 * Status is an assumption (see StandInServer): the wire code of a status is its ordinal + 1.
 */
public final class InvoicesDataResponse {
    /** An invoice's status as the pay station reports it (wire code = ordinal + 1). */
    public enum Status {
        CREATED,
        AUTHORIZED,
        PROCESSING,
        DONE,
        CANCELED
    }

    private InvoicesDataResponse() {
    }
}
