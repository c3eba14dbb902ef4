package com.ixrilia.zc.ui;

/**
 * A dialog shown while work goes on: a title and a message, which may change as the work goes.
 * When the work is done the state moves on by itself; {@link #cancel()} leaves it early where a
 * cancel state is set.
 */
public abstract class ProcessingDialogState extends State {

    /**
     * Volatile because the work sets these while the game reads them, possibly on other threads.
     */
    private volatile String title;

    private volatile String message;

    private volatile State nextState;

    private State cancelState;

    private volatile boolean done;

    ProcessingDialogState(StateManager stateManager) {
        super(stateManager);
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public boolean isDone() {
        return done;
    }

    /**
     * @return whether {@link #cancel()} has a state to go to.
     */
    public boolean isCancelable() {
        return cancelState != null;
    }

    /**
     * Moves to the cancel state, if one is set.
     */
    public void cancel() {
        // With no cancel state, cancelling does nothing and the work goes on.
        if (cancelState != null) {
            moveTo(cancelState);
        }
    }

    protected void setTitle(String title) {
        this.title = title;
    }

    protected void setMessage(String message) {
        this.message = message;
    }

    void setNextState(State nextState) {
        this.nextState = nextState;
    }

    void setCancelState(State cancelState) {
        this.cancelState = cancelState;
    }

    /**
     * Done moves on to the next state, unless this state has been left already.
     */
    void setDone(boolean done) {
        // Done is recorded even when the state was left already; the move then does nothing.
        this.done = done;
        if (done) {
            moveTo(nextState);
        }
    }
}
