/*
 * Runs the slow steps of the connection UI on a worker thread while a progress dialog is shown:
 * cancelling a device search, connecting, disconnecting and searching for devices. The type code
 * fixed at construction picks the branch in the constructor, in start and in run. start sets the
 * title and message, presets a fallback next state, clears the done flag and launches a thread on
 * this object. run does the blocking work, replaces the next state only on a success or error
 * path, and always sets done at the end. For connecting, the connector and the after-failure state
 * must be set through the two setters before start.
 */
package com.ixrilia.zc.ui;

import com.ixrilia.util.Strings;
import com.ixrilia.zc.Controller;
import com.ixrilia.zc.IDeviceSearch;
import com.ixrilia.zc.IProgressMonitor;
import com.ixrilia.zc.IStreamConnector;

import java.io.IOException;
import java.util.Vector;

/**
 * Runnable lets start hand this object to a new thread, and IProgressMonitor lets the search state
 * pass itself to findDevices.
 */
final class ProcessingDialogStateImpl extends ProcessingDialogState implements
        IProgressMonitor, Runnable {
    /**
     * The four codes below are the only values the constructor, start and run accept; any other
     * value throws IllegalStateException.
     */
    protected static final int CANCELING_DEVICE_SEARCH_STATE = 0;

    protected static final int CONNECTING_STATE = 1;

    protected static final int DISCONNECTING_STATE = 2;

    protected static final int SEARCHING_FOR_DEVICES_STATE = 3;

    private static final String THREAD_NAME = ProcessingDialogStateImpl.class
            .getName();

    // for the connecting state only
    private IStreamConnector connector;

    /**
     * State shown after the connection-failed dialog is dismissed; it is only used by the
     * connecting state.
     */
    private State postFailMessageState;

    /**
     * Never changes after construction, so one instance always does the same job each time it is
     * started.
     */
    private int stateType;

    public ProcessingDialogStateImpl(StateManager sm, int stateType) {
        super(sm);
        this.stateType = stateType;
        switch (stateType) {
        case CANCELING_DEVICE_SEARCH_STATE:
            initCancelingDeviceSearchState();
            break;
        case CONNECTING_STATE:
            initConnectingState();
            break;
        case DISCONNECTING_STATE:
            initDisconnectingState();
            break;
        case SEARCHING_FOR_DEVICES_STATE:
            initSearchingForDevicesState();
            break;
        default:
            throw new IllegalStateException();
        }
    }

    protected void initCancelingDeviceSearchState() {
        // do nothing
    }

    void initConnectingState() {
        // do nothing
    }

    void initDisconnectingState() {
        // do nothing
    }

    /**
     * Only the search state registers a cancel state, which is the shared canceling-search state
     * from the StateManager.
     */
    void initSearchingForDevicesState() {
        setCancelState(getStateManager().getCancelingDeviceSearchState());
    }

    public void run() {
        switch (stateType) {
        case CANCELING_DEVICE_SEARCH_STATE:
            runCancelingDeviceSearchState();
            break;
        case CONNECTING_STATE:
            runConnectingState();
            break;
        case DISCONNECTING_STATE:
            runDisconnectingState();
            break;
        case SEARCHING_FOR_DEVICES_STATE:
            runSearchingForDevicesState();
            break;
        default:
            throw new IllegalStateException();
        }
    }

    /**
     * Asks the search to stop, then polls every 250 ms until it reports it is no longer searching;
     * an interrupt is swallowed, so the loop keeps waiting. The next state is not set here because
     * startCancelingDeviceSearchState has already chosen it.
     */
    protected void runCancelingDeviceSearchState() {
        try {
            IDeviceSearch deviceSearch = getStateManager().getDeviceSearch();
            deviceSearch.cancel();
            while (deviceSearch.isSearching()) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    // do nothing
                }
            }
        }
        catch (Throwable t) {
            System.err.println("Caught " + t.getClass().getName()
                    + " while canceling device search :" + t.getMessage());
            t.printStackTrace();
        } finally {
            setDone(true);
        }
    }

    /**
     * The attempt is recorded before connect so it stays recorded even if connect throws. Security
     * and I/O errors pass the exception on, so a SecurityException gets its own failure message.
     * isConnected is checked afterwards in every case, and only a live connection replaces the
     * failure state preset by start.
     */
    protected void runConnectingState() {
        try {
            Controller controller = getStateManager().getController();
            try {
                getStateManager().setLastAttemptedConnection(connector);
                controller.connect(connector);
            } catch (SecurityException e) {
                setNextState(getStateManager().getConnectionFailedMessageDialogState(e,
                        postFailMessageState));
            } catch (IOException e) {
                setNextState(getStateManager().getConnectionFailedMessageDialogState(e,
                        postFailMessageState));
            }
            if (controller.isConnected()) {
                // Must run before the success dialog is built, because that dialog reads both the
                // last connector and the auto-enable flag that this call sets.
                getStateManager().setLastStreamConnector(connector);
                setNextState(getStateManager().getConnectionWorkedMessageDialogState());
            }
        } catch (Throwable t) {
            System.err.println("Caught " + t.getClass().getName()
                    + " while connecting :" + t.getMessage());
            t.printStackTrace();
            // Passing null selects the generic failure message, not the security one.
            setNextState(getStateManager().getConnectionFailedMessageDialogState(null,
                    postFailMessageState));
        } finally {
            setDone(true);
        }
    }

    /**
     * The I/O error from disconnect is ignored because the outcome is judged by isConnected. If
     * the link is still up, the disconnect-failed dialog preset by start remains the next state.
     */
    protected void runDisconnectingState() {
        try {
            Controller controller = getStateManager().getController();
            try {
                controller.disconnect();
            } catch (IOException e) {
                // ignored
            }
            if (!controller.isConnected()) {
                setNextState(getStateManager().getDisconnectWorkedMessageDialogState());
            }
        } catch (Throwable t) {
            System.err.println("Caught " + t.getClass().getName()
                    + " while disconnecting :" + t.getMessage());
            t.printStackTrace();
        } finally {
            setDone(true);
        }
    }

    /**
     * This object is passed as the progress monitor. A non-empty connector list leads to the
     * discovered-device list. A null or empty list keeps the no-devices dialog preset by start,
     * and an error replaces it with the search-error dialog.
     */
    protected void runSearchingForDevicesState() {
        try {
            IDeviceSearch deviceSearch = getStateManager().getDeviceSearch();
            try {
                deviceSearch.findDevices(this);
                Vector<IStreamConnector> streamConnectorList = deviceSearch.getStreamConnectorList();
                if (streamConnectorList != null
                        && streamConnectorList.size() > 0) {
                    setNextState(getStateManager().getShowingDiscoveredDeviceListState());
                }
            } catch (SecurityException e) {
                setNextState(getStateManager().getDeviceSearchErrorMessageState(e));
            } catch (IOException e) {
                setNextState(getStateManager().getDeviceSearchErrorMessageState(e));
            }
        } catch (Throwable t) {
            System.err.println("Caught " + t.getClass().getName()
                    + " while searching for devices :" + t.getMessage());
            t.printStackTrace();
            setNextState(getStateManager().getDeviceSearchErrorMessageState(t));
        } finally {
            setDone(true);
        }
    }

    public void setMessage(String message) {
        super.setMessage(message);
    }

    /**
     * Must be set before start for the connecting state; StateManager.getConnectingState does this
     * on every call.
     */
    void setPostFailMessageStateConnectingState(State postFailMessageState) {
        this.postFailMessageState = postFailMessageState;
    }

    /**
     * Must be non-null before startConnectingState, which reads its name for the message.
     */
    void setStreamConnectorConnectingState(IStreamConnector connector) {
        this.connector = connector;
    }

    protected void start() {
        switch (stateType) {
        case CANCELING_DEVICE_SEARCH_STATE:
            startCancelingDeviceSearchState();
            break;
        case CONNECTING_STATE:
            startConnectingState();
            break;
        case DISCONNECTING_STATE:
            startDisconnectingState();
            break;
        case SEARCHING_FOR_DEVICES_STATE:
            startSearchingForDevicesState();
            break;
        default:
            throw new IllegalStateException();
        }
    }

    /**
     * Unlike the other states, the final next state is chosen here and not by the worker. It is
     * the hidden state when the UI was entered through the start-connection process, otherwise the
     * disconnected menu.
     */
    protected void startCancelingDeviceSearchState() {
        // set next state
        if (getStateManager().getEnteredUiViaStartConnectionProcess()) {
            setNextState(getStateManager().getHiddenState());
        } else {
            setNextState(getStateManager().getMenuDisconnectedState());
        }
        setTitle(Strings.getStrings().get(0));
        setMessage(Strings.getStrings().get(8));
        // Done is cleared before the thread starts, so the worker's setDone(true) in its finally
        // block is the last write.
        setDone(false);

        // start canceling
        Thread searchThread = new Thread(this, THREAD_NAME);
        searchThread.start();
    }

    protected void startConnectingState() {
        setDone(false);
        setTitle(Strings.getStrings().get(0));
        setMessage(Strings.getStrings().get(10, new String[]{connector.getName()}));
        // This fallback stays the next state unless run reaches the success branch or one of its
        // catch blocks.
        setNextState(getStateManager().getConnectionFailedMessageDialogState(null,
                postFailMessageState));
        Thread thread = new Thread(this, THREAD_NAME);
        thread.start();
    }

    protected void startDisconnectingState() {
        setDone(false);
        setTitle(Strings.getStrings().get(0));
        // Requires a stored last connector; a null one fails on getName before the thread starts.
        IStreamConnector streamConnector = getStateManager().getLastStreamConnector();
        setMessage(Strings.getStrings().get(13, new String[]{streamConnector.getName()}));
        setNextState(getStateManager().getDisconnectFailedMessageDialogState());
        Thread thread = new Thread(this, THREAD_NAME);
        thread.start();
    }

    protected void startSearchingForDevicesState() {
        setDone(false);
        setTitle(Strings.getStrings().get(0));
        setMessage(Strings.getStrings().get(5));
        // This fallback remains the next state when the search ends normally but finds nothing.
        setNextState(getStateManager().getFoundNoDevicesDialogState());
        Thread searchThread = new Thread(this, THREAD_NAME);
        searchThread.start();
    }
}
