package com.ixrilia.zc.ui;

/**
 * A state of the connection user interface. The game shows the {@link StateManager}'s current
 * state, and drives it through the public methods of its class.
 */
public abstract class State {

    private final StateManager stateManager;

    State(StateManager stateManager) {
        this.stateManager = stateManager;
    }

    StateManager getStateManager() {
        return stateManager;
    }

    /**
     * Called by {@link StateManager#transition(State, State)} when the state is entered, just
     * before it becomes the current state.
     */
    protected abstract void start();

    /**
     * Moves on to the next state if this is still the current state, and does nothing otherwise.
     * The moves are made one at a time, so a state that a move starts becomes current before its
     * own move can run.
     */
    final void moveTo(State nextState) {
        // Locking the manager makes the check and the transition one step, so two threads
        // finishing at once cannot both move away from the same state.
        synchronized (stateManager) {
            if (stateManager.getCurrentState() == this) {
                stateManager.transition(this, nextState);
            }
        }
    }
}
