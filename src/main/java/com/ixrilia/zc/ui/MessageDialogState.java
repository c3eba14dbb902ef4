package com.ixrilia.zc.ui;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A message for the user. It moves on to the next state when the user dismisses it, or by itself
 * once its timeout has passed.
 */
public final class MessageDialogState extends State {

    private String title;

    private String message;

    private int dialogType;

    /**
     * Any value not above zero means no timer: the message stays until dismiss is called.
     */
    private long timeoutMS = -1L;

    private State nextState;

    MessageDialogState(StateManager stateManager) {
        super(stateManager);
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    /**
     * @return 0 for information, 1 for an error.
     */
    public int getDialogType() {
        return dialogType;
    }

    /**
     * @return how long the message stays, in milliseconds; -1 until the user dismisses it.
     */
    public long getTimeoutMS() {
        return timeoutMS;
    }

    /**
     * Moves on to the next state.
     */
    public void dismiss() {
        moveTo(nextState);
    }

    protected void start() {
        if (timeoutMS > 0) {
            // A daemon timer, so a pending timeout never keeps the process alive.
            final Timer timer = new Timer(true);
            timer.schedule(new TimerTask() {
                public void run() {
                    // Cancelled inside its own task so the timer's thread ends after the single
                    // run.
                    timer.cancel();
                    // If the user dismissed the message first, or the state was left, moveTo does
                    // nothing.
                    dismiss();
                }
            }, timeoutMS);
        }
    }

    void setTitle(String title) {
        this.title = title;
    }

    void setMessage(String message) {
        this.message = message;
    }

    void setDialogType(int dialogType) {
        this.dialogType = dialogType;
    }

    void setTimeoutMS(long timeoutMS) {
        this.timeoutMS = timeoutMS;
    }

    void setNextState(State nextState) {
        this.nextState = nextState;
    }
}
