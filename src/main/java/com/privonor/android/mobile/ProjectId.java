package com.privonor.android.mobile;

/**
 * A Privonor project (store) id: a positive int.
 */
public final class ProjectId {
    public final int value;

    private ProjectId(int value) {
        this.value = value;
    }

    /**
     * Zero and negative ids give a left Error.
     */
    public static Either<Error, ProjectId> create(int value) {
        return Either.ofBoolean(value > 0, () -> Error.of("Project ID must be greater than 0"), () -> new ProjectId(value));
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
