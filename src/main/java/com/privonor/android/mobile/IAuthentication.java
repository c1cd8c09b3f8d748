/*
 * Declares a single call, getProjectId, that returns a ProjectId.
 */
package com.privonor.android.mobile;

public interface IAuthentication {
    ProjectId getProjectId();
}
