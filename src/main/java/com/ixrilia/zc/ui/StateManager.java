/*
 * Holds one UI state machine per Controller, cached in a static map and created on first request.
 * Menu, processing and hidden states are built lazily once and reused, while each message dialog
 * is built fresh on every call, with its own text and next state. The current state changes only
 * through transition, which checks that the caller names the current state. The last connector and
 * the auto-connect flag are read from and written to the IStorage when one was supplied, and
 * otherwise to in-memory fields. Construction enters the hidden state at once.
 */
package com.ixrilia.zc.ui;

import com.ixrilia.util.Strings;
import com.ixrilia.zc.Controller;
import com.ixrilia.zc.DeviceFactory;
import com.ixrilia.zc.IDeviceSearch;
import com.ixrilia.zc.IStorage;
import com.ixrilia.zc.IStreamConnector;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Provides an implementation of the user interface to connect with Ixrilia
 * controllers.
 * 
 */
public final class StateManager {

    /**
     * map of Controller to StateManager
     */
    private static Hashtable<Controller, StateManager> controller2manager = new Hashtable<Controller, StateManager>(1);

    // see getter methods for descriptions of states
    private ProcessingDialogStateImpl cancelingDeviceSearchState;

    /**
     * One shared instance whose connector and after-failure state are overwritten on each
     * getConnectingState call.
     */
    private ProcessingDialogStateImpl connectingState;

    /**
     * Written only by transition; it is null until the constructor's first transition.
     */
    private State currentState;

    /**
     * Created on first use by getDeviceSearch and reused after that.
     */
    private IDeviceSearch deviceSearch;

    private ProcessingDialogStateImpl disconnectingState;

    private HiddenState hiddenState;

    // whether the UI was entered through the start connection process
    private boolean enteredUiViaStartConnectionProcess = true;

    /**
     * Set just before each connect attempt and cleared by setEnteredUiViaStartConnectionProcess; a
     * non-null value means an attempt has been made.
     */
    private IStreamConnector attemptedConnection = null;

    /**
     * Used only when storage is null; otherwise storage holds this setting.
     */
    private boolean autoConnectEnabled = true;

    /**
     * Used only when storage is null; otherwise storage keeps the last connector per controller
     * id.
     */
    private IStreamConnector lastConnector = null;

    private UserChoiceStateImpl menuConnectedState;

    private UserChoiceStateImpl menuDisconnectedState;

    private ProcessingDialogStateImpl searchingForDeviceState;

    private UserChoiceStateImpl showingDiscoveredDeviceListState;

    private UserChoiceStateImpl showingQuickConnectDeviceListState;

    private Controller controller;

    /**
     * May be null, which switches every setting accessor to the in-memory fields.
     */
    private IStorage storage;

    // keep track of whether or not we enabled auto connect, so we
    // can display the appropriate message
    private boolean wasAutoConnectAutoEnabled = false;

    private StateManager(Controller controller) {
        this(controller, null);
    }

    private StateManager(Controller controller, IStorage storage) {
        this.controller = controller;
        this.storage = storage;
        // currentState is still null here, so passing null as the old state satisfies the check in
        // transition and starts the hidden state.
        transition(null, getHiddenState());
    }

    /**
     * Built fresh on each call and shown only after a successful connection that switched
     * auto-connect on; dismissing it returns to the hidden state.
     */
    private State getAutoConnectAutoEnableMessageDialogState() {
        MessageDialogState dialog = new MessageDialogState(this);
        dialog.setTimeoutMS(-1L);
        dialog.setDialogType(0);
        dialog.setTitle(Strings.getStrings().get(0));
        dialog.setMessage(Strings.getStrings().get(21));
        dialog.setNextState(getHiddenState());
        return dialog;
    }

    /**
     * Looks up by controller and creates and registers a manager without storage if none exists.
     */
    public static StateManager getStateManager(Controller controller) {
        StateManager manager = controller2manager.get(controller);
        if (manager == null) {
            manager = new StateManager(controller);
            controller2manager.put(controller, manager);
        }
        return manager;
    }

    /**
     * The storage argument is only used when the manager is first created. For a controller that
     * already has a manager, the existing one is returned and this storage is ignored.
     */
    public static StateManager getStateManager(
            Controller controller,
            IStorage storage) {
        StateManager manager = controller2manager.get(controller);
        if (manager == null) {
            manager = new StateManager(controller, storage);
            controller2manager.put(controller, manager);
        }
        return manager;
    }

    State getAutoConnectSettingChangedMessageState(
            boolean settingsValue,
            State nextState) {
        String message;
        // True picks the same message as the auto-enable notice, and false picks the other one;
        // the caller's next state is passed through unchanged.
        if (settingsValue) {
            message = Strings.getStrings().get(21);
        }
        else {
            message = Strings.getStrings().get(22);
        }
        return getCustomMessageDialogState(message, nextState);
    }

    /**
     * the state that occurs after we have been canceled while searching for a
     * device.
     */
    State getCancelingDeviceSearchState() {
        if (cancelingDeviceSearchState == null) {
            cancelingDeviceSearchState = new ProcessingDialogStateImpl(
                    this,
                    ProcessingDialogStateImpl.CANCELING_DEVICE_SEARCH_STATE);
        }
        return cancelingDeviceSearchState;
    }

    boolean getConnectAttemptMade() {
        return attemptedConnection != null;
    }

    /**
     * the state that occurs after we start the connection process but before
     * the connection is established or the connection fails.
     */
    State getConnectingState(IStreamConnector connector, State failResult) {
        if (connectingState == null) {
            connectingState = new ProcessingDialogStateImpl(
                    this,
                    ProcessingDialogStateImpl.CONNECTING_STATE);
        }
        connectingState.setPostFailMessageStateConnectingState(failResult);
        connectingState.setStreamConnectorConnectingState(connector);
        return connectingState;
    }

    /**
     * Reconnects with the stored last connector and falls back to the disconnected menu if that
     * fails.
     */
    State getConnectingToLastState() {
        return getConnectingState(getLastStreamConnector(), getMenuDisconnectedState());
    }

    State getConnectionFailedMessageDialogState(Throwable t, State nextState) {
        MessageDialogState dialog = new MessageDialogState(this);
        dialog.setTimeoutMS(-1L);
        dialog.setDialogType(1);
        dialog.setTitle(Strings.getStrings().get(0));
        String message;
        // Only a SecurityException gets the dedicated message; null and any other throwable share
        // the generic one.
        if (t instanceof SecurityException) {
            message = Strings.getStrings().get(27);
        }
        else {
            message = Strings.getStrings().get(12);
        }
        dialog.setMessage(message);
        dialog.setNextState(nextState);
        return dialog;
    }

    State getConnectionWorkedMessageDialogState() {
        MessageDialogState dialog = new MessageDialogState(this);

        dialog.setTimeoutMS(2000);
        dialog.setDialogType(0);
        dialog.setTitle(Strings.getStrings().get(0));
        IStreamConnector streamConnector = getLastStreamConnector();
        dialog.setMessage(Strings.getStrings().get(11,
                new String[]{streamConnector.getName()}));
        // The flag is set by setLastStreamConnector, which runConnectingState calls just before
        // building this dialog. When auto-connect was just turned on, the notice follows this
        // dialog; otherwise the UI goes back to hidden.
        dialog.setNextState(wasAutoConnectAutoEnabled ? getAutoConnectAutoEnableMessageDialogState()
                : getHiddenState());
        return dialog;
    }

    Controller getController() {
        return controller;
    }

    public String getControllerMenuName() {
        return Strings.getStrings().get(0);
    }

    public State getCurrentState() {
        return currentState;
    }

    State getCustomMessageDialogState(String message, State nextState) {
        MessageDialogState result = new MessageDialogState(this);
        result.setTimeoutMS(-1L);
        result.setDialogType(0);
        result.setTitle(Strings.getStrings().get(0));
        result.setMessage(message);
        result.setNextState(nextState);
        return result;
    }

    IDeviceSearch getDeviceSearch() {
        if (deviceSearch == null) {
            deviceSearch = DeviceFactory.getDeviceSearch();
        }
        return deviceSearch;
    }

    /**
     * A SecurityException gets its own message; whatever the error, the dialog returns to the
     * disconnected menu.
     */
    State getDeviceSearchErrorMessageState(Throwable t) {
        MessageDialogState result = new MessageDialogState(this);
        result.setTimeoutMS(-1L);
        result.setDialogType(1);
        result.setTitle(Strings.getStrings().get(0));
        String message;
        if (t instanceof SecurityException) {
            message = Strings.getStrings().get(26);
        }
        else {
            message = Strings.getStrings().get(25);
        }
        result.setNextState(getMenuDisconnectedState());
        result.setMessage(message);
        return result;
    }

    /**
     * Returns to the connected menu, since the link is taken to still be up.
     */
    State getDisconnectFailedMessageDialogState() {
        MessageDialogState result = new MessageDialogState(this);
        result.setTimeoutMS(-1L);
        result.setDialogType(1);
        result.setTitle(Strings.getStrings().get(0));
        result.setMessage(Strings.getStrings().get(15));
        result.setNextState(getMenuConnectedState());
        return result;
    }

    /**
     * Reads the last connector's name, so a last connector must be stored.
     */
    State getDisconnectWorkedMessageDialogState() {
        MessageDialogState result = new MessageDialogState(this);
        result.setTimeoutMS(2000);
        result.setDialogType(0);
        result.setTitle(Strings.getStrings().get(0));
        IStreamConnector streamConnector = getLastStreamConnector();
        result.setMessage(Strings.getStrings().get(14,
                new String[]{streamConnector.getName()}));
        result.setNextState(getMenuDisconnectedState());
        return result;
    }

    /**
     * the state that occurs after the connection is made and before
     * disconnection is completed
     * 
     */
    State getDisconnectingState() {
        if (disconnectingState == null) {
            disconnectingState = new ProcessingDialogStateImpl(
                    this,
                    ProcessingDialogStateImpl.DISCONNECTING_STATE);
        }
        return disconnectingState;
    }

    boolean getEnteredUiViaStartConnectionProcess() {
        return enteredUiViaStartConnectionProcess;
    }

    State getFoundNoDevicesDialogState() {
        MessageDialogState result = new MessageDialogState(this);
        result.setTimeoutMS(-1L);
        result.setDialogType(1);
        result.setTitle(Strings.getStrings().get(0));
        result.setMessage(Strings.getStrings().get(9));
        result.setNextState(getMenuDisconnectedState());
        return result;
    }

    /**
     * @return the state that waits for a connection process to start and
     *         does nothing until then.
     */
    State getHiddenState() {
        if (hiddenState == null) {
            hiddenState = new HiddenState(this);
        }
        return hiddenState;
    }

    IStreamConnector getLastAttemptedConnection() {
        return attemptedConnection;
    }

    /**
     * With storage, the connector is looked up by this controller's id, so managers for different
     * controllers keep separate values.
     */
    IStreamConnector getLastStreamConnector() {
        if (storage != null) {
            return storage.getLastStreamConnector(controller.getId());
        }
        else {
            return lastConnector;
        }
    }

    State getMenuConnectedState() {
        if (menuConnectedState == null) {
            menuConnectedState = new UserChoiceStateImpl(
                    this,
                    UserChoiceStateImpl.MENU_CONNECTED);
        }
        return menuConnectedState;
    }

    State getMenuDisconnectedState() {
        if (menuDisconnectedState == null) {
            menuDisconnectedState = new UserChoiceStateImpl(
                    this,
                    UserChoiceStateImpl.MENU_DISCONNECTED);
        }
        return menuDisconnectedState;
    }

    /**
     * Without storage there is no quick list, and null is returned; hasQuickStreamConnectorList
     * treats null the same as an empty list.
     */
    Vector<IStreamConnector> getQuickStreamConnectorList() {
        if (storage != null) {
            return storage.getQuickStreamConnectorList();
        }
        else {
            return null;
        }
    }

    /**
     * the state that occurs while we are in one of the search for device
     * functions. this state will finish before the state that returns the
     * desired result.
     */
    State getSearchingForDeviceState() {
        if (searchingForDeviceState == null) {
            searchingForDeviceState = new ProcessingDialogStateImpl(
                    this,
                    ProcessingDialogStateImpl.SEARCHING_FOR_DEVICES_STATE);
        }
        return searchingForDeviceState;
    }

    State getShowingDiscoveredDeviceListState() {
        if (showingDiscoveredDeviceListState == null) {
            showingDiscoveredDeviceListState = new UserChoiceStateImpl(
                    this,
                    UserChoiceStateImpl.DISCOVERED_DEVICE_LIST);
        }
        return showingDiscoveredDeviceListState;
    }

    State getShowingQuickConnectDeviceListState() {
        if (showingQuickConnectDeviceListState == null) {
            showingQuickConnectDeviceListState = new UserChoiceStateImpl(
                    this,
                    UserChoiceStateImpl.QUICK_CONNECT_DEVICE_LIST);
        }
        return showingQuickConnectDeviceListState;
    }

    State getUnexpectedDisconnectMessageDialogState() {
        return getCustomMessageDialogState(
                Strings.getStrings().get(30),
                getMenuDisconnectedState());
    }

    boolean hasLastStreamConnector() {
        return getLastStreamConnector() != null;
    }

    boolean hasQuickStreamConnectorList() {
        Vector<IStreamConnector> quickStreamConnectorList = getQuickStreamConnectorList();
        return quickStreamConnectorList != null &&
                quickStreamConnectorList.size() > 0;
    }

    public boolean isAutoConnectEnabled() {
        if (storage != null) {
            return storage.isAutoConnectEnabled();
        }
        else {
            return autoConnectEnabled;
        }
    }

    public void setAutoConnectEnabled(boolean value) {
        if (storage != null) {
            storage.setAutoConnectEnabled(value);
        }
        else {
            autoConnectEnabled = value;
        }
    }

    void setEnteredUiViaStartConnectionProcess(boolean newValue) {
        // Each new entry into the UI forgets the previous connection attempt.
        enteredUiViaStartConnectionProcess = newValue;
        setLastAttemptedConnection(null);
    }

    void setLastAttemptedConnection(IStreamConnector streamConnector) {
        attemptedConnection = streamConnector;
    }

    /**
     * Stores the new connector and may switch auto-connect on. For example, with auto-connect off
     * and a previous URI "x", a new URI "X" matches ignoring case and changes nothing, while a new
     * URI "y" or no previous connector turns auto-connect on and sets the flag. If auto-connect
     * was already on, the flag stays false.
     */
    void setLastStreamConnector(IStreamConnector streamConnector) {
        IStreamConnector previousConnector = null;
        if (storage != null) {
            previousConnector = storage.getLastStreamConnector(controller.getId());
            storage.setLastStreamConnector(controller.getId(), streamConnector);
        }
        else {
            previousConnector = lastConnector;
            lastConnector = streamConnector;
        }
        // Reset on every call, so the notice is offered only for the connection just recorded.
        this.wasAutoConnectAutoEnabled = false;
        if (isAutoConnectEnabled() == false) {
            try {
                if (previousConnector == null ||
                        previousConnector.getUri().equalsIgnoreCase(
                                streamConnector.getUri()) == false) {
                    // auto-enable autoconnect right here and show user a
                    // message
                    setAutoConnectEnabled(true);
                    this.wasAutoConnectAutoEnabled = true;
                }
            }
            catch (IOException e) {
                // ignored
            }
        }

    }

    /**
     * The caller must pass the state it believes is current; a stale caller gets
     * IllegalStateException and nothing changes. newState.start() runs before currentState is
     * updated, so if start throws, the old state stays current, and during start currentState
     * still points to the old state.
     */
    State transition(State oldState, State newState) {
        if (oldState != currentState) {
            throw new IllegalStateException();
        }
        newState.start();
        currentState = newState;
        return newState;
    }

}
