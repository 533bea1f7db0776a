package com.obvifen.app

import com.obvifen.app.api.Instance
import com.obvifen.app.update.UpdateNotice

/**
 * Navigation and session state of the app.
 */
data class AppUiState(
    val screen: Screen = Screen.LOGIN,
    val loginInProgress: Boolean = false,
    val loginError: LoginError? = null,
    val instancesLoading: Boolean = false,
    val instances: List<Instance> = emptyList(),
    val instancesError: ListError? = null,
    /** The chosen active instance id. */
    val chosenInstanceId: Long? = null,
    val failClosed: Boolean = false,
    /** Revoked notice pending display. */
    val revokedNotice: Boolean = false,
    val sessionEpoch: Int = 0,
    val updateNotice: UpdateNotice? = null,
) {
    /** The instance in [instances] whose id is [chosenInstanceId], if any. */
    val chosenInstance: Instance?
        get() = chosenInstanceId?.let { id -> instances.firstOrNull { it.id == id } }
}
