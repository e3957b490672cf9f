/*
 * Closed set of step states, listed from Idle through Failed.
 */
package com.fennelor.homecontrol

enum class ProvStep {
    Idle,
    NeedsPermission,
    Scanning,
    Picking,
    Joining,
    OnAP,
    Submitting,
    Waiting,
    Done,
    Manual,
    Failed,
}
