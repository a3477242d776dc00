/*
 * Holds the player's current state string and broadcasts every change through PlayerBroadcaster,
 * starting at idle when it is constructed.
 */
package ru.garbedor.andrey;

import android.content.Context;

final class PlayerState {

    private String state;

    Context context;

    PlayerState(Context context) {
        // The context must be assigned before setState, because the constructor's first broadcast
        // uses it.
        this.context= context;
        setState("idle");
        DebugLog.log("player idle state");
    }

    void setState(String state) {
        this.state = state;
        PlayerBroadcaster.sendStateChange(this.context, state);
        DebugLog.log("PlayerState broadcastPlayerStateChange " + state);
    }

    void setStateWithTag(String state, String tag) {
        setState(state);
    }

    String getState() {
        return state;
    }
}
