/*
 * Keeps the provisioning flow's screen values in one object, with each public property forwarding
 * get and set to its own private state holder, so the flow functions and the UI can share a single
 * instance.
 */
package com.fennelor.homecontrol

import androidx.compose.runtime.mutableStateOf

/**
 * Compose-observable container for the provision flow's mutable UI state.
 *
 * Backed by `androidx.compose.runtime.mutableStateOf` so writes
 * trigger recomposition.
 */
class ProvisionState {
    /**
     * Starts at ProvStep.Idle until a flow function assigns the first step.
     */
    private val _step = mutableStateOf(ProvStep.Idle)
    var step: ProvStep
        get() = _step.value
        set(value) { _step.value = value }

    private val _nearbyAPs = mutableStateOf<List<LipiAP>>(emptyList())
    var nearbyAPs: List<LipiAP>
        get() = _nearbyAPs.value
        set(value) { _nearbyAPs.value = value }

    private val _pickedSSID = mutableStateOf("")
    var pickedSSID: String
        get() = _pickedSSID.value
        set(value) { _pickedSSID.value = value }

    /**
     * Holds the box address that discovery stores and that the submit and status-polling steps
     * then reuse.
     */
    private val _boxBase = mutableStateOf("")
    var boxBase: String
        get() = _boxBase.value
        set(value) { _boxBase.value = value }

    private val _homeSSID = mutableStateOf("")
    var homeSSID: String
        get() = _homeSSID.value
        set(value) { _homeSSID.value = value }

    private val _homePass = mutableStateOf("")
    var homePass: String
        get() = _homePass.value
        set(value) { _homePass.value = value }

    private val _pairCode = mutableStateOf("")
    var pairCode: String
        get() = _pairCode.value
        set(value) { _pairCode.value = value }

    /**
     * Holds the latest message, and assigning a new step does not clear it.
     */
    private val _error = mutableStateOf("")
    var error: String
        get() = _error.value
        set(value) { _error.value = value }
}
