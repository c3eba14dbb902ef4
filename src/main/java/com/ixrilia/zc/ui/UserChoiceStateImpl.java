package com.ixrilia.zc.ui;

import com.ixrilia.util.Strings;
import com.ixrilia.zc.IStreamConnector;

import java.util.Vector;

/**
 * A list the user chooses from: a menu, or a list of controllers to connect. Its last choice
 * cancels it.
 */
public final class UserChoiceStateImpl extends State {

    static final int MENU_CONNECTED = 0;

    static final int MENU_DISCONNECTED = 1;

    static final int DISCOVERED_DEVICE_LIST = 2;

    static final int QUICK_CONNECT_DEVICE_LIST = 3;

    // what a choice does; a choice of a list is a connector's index
    private static final int SEARCH = -1;

    private static final int CONNECT_TO_LAST = -2;

    private static final int QUICK_CONNECT = -3;

    private static final int DISCONNECT = -4;

    private static final int SWITCH_AUTO_CONNECT = -5;

    private static final int CANCEL = -6;

    private final int type;

    private String title;

    private final Vector<String> labels = new Vector<String>();

    /**
     * Kept in step with labels by add: entry i of one belongs to entry i of the other.
     */
    private final Vector<Integer> actions = new Vector<Integer>();

    /**
     * Set by start only for the two device lists; a menu never reads it.
     */
    private Vector<IStreamConnector> connectors;

    /**
     * @param type {@link #MENU_CONNECTED}, {@link #MENU_DISCONNECTED},
     *        {@link #DISCOVERED_DEVICE_LIST} or {@link #QUICK_CONNECT_DEVICE_LIST}.
     */
    UserChoiceStateImpl(StateManager stateManager, int type) {
        super(stateManager);
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    /**
     * @return the labels of the choices.
     */
    public String[] getChoices() {
        // A copy, so the caller cannot change the choices.
        return labels.toArray(new String[labels.size()]);
    }

    /**
     * @param index the index of the choice in {@link #getChoices()}.
     */
    public void choose(int index) {
        StateManager sm = getStateManager();
        // An index outside getChoices() throws ArrayIndexOutOfBoundsException.
        int action = actions.elementAt(index).intValue();
        switch (action) {
        case SEARCH:
            moveTo(sm.getSearchingForDeviceState());
            break;
        case CONNECT_TO_LAST:
            moveTo(sm.getConnectingToLastState());
            break;
        case QUICK_CONNECT:
            moveTo(sm.getShowingQuickConnectDeviceListState());
            break;
        case DISCONNECT:
            moveTo(sm.getDisconnectingState());
            break;
        case SWITCH_AUTO_CONNECT:
            // The setting is saved before the message state is made, so the label built by a later
            // start shows the new value.
            boolean enabled = !sm.isAutoConnectEnabled();
            sm.setAutoConnectEnabled(enabled);
            moveTo(sm.getAutoConnectSettingChangedMessageState(enabled, this));
            break;
        case CANCEL:
            cancel();
            break;
        default:
            // a failed connect comes back to this list
            moveTo(sm.getConnectingState(connectors.elementAt(action), this));
            break;
        }
    }

    /**
     * Leaves a menu for the hidden state; leaves a list for the hidden state when the game started
     * the connection process, else for the menu.
     */
    public void cancel() {
        StateManager sm = getStateManager();
        // Menus close the UI; a list returns to the disconnected menu only when the UI was entered
        // through showMenu.
        if (type == MENU_CONNECTED || type == MENU_DISCONNECTED || sm.getEnteredUiViaStartConnectionProcess()) {
            moveTo(sm.getHiddenState());
        } else {
            moveTo(sm.getMenuDisconnectedState());
        }
    }

    protected void start() {
        StateManager sm = getStateManager();
        Strings strings = Strings.getStrings();
        // Rebuilt on every entry, so a menu reflects the current last connector, quick list and
        // auto-connect setting.
        labels.clear();
        actions.clear();
        switch (type) {
        case MENU_CONNECTED:
            title = strings.get(17, new String[]{sm.getController().getDeviceName()});
            add(DISCONNECT, strings.get(4));
            break;
        case MENU_DISCONNECTED:
            title = strings.get(18);
            add(SEARCH, strings.get(1));
            if (sm.hasLastStreamConnector()) {
                add(CONNECT_TO_LAST, strings.get(2, new String[]{sm.getLastStreamConnector().getName()}));
            }
            if (sm.hasQuickStreamConnectorList()) {
                add(QUICK_CONNECT, strings.get(3));
            }
            break;
        default:
            title = strings.get(type == DISCOVERED_DEVICE_LIST ? 19 : 20);
            // choose indexes this same list, so a choice matches the name shown only while the
            // list is unchanged.
            connectors = type == DISCOVERED_DEVICE_LIST ? sm.getDeviceSearch().getStreamConnectorList()
                    : sm.getQuickStreamConnectorList();
            for (int i = 0; i < connectors.size(); i++) {
                add(i, connectors.elementAt(i).getName());
            }
            break;
        }
        if (type == MENU_CONNECTED || type == MENU_DISCONNECTED) {
            // Label 7 is shown while auto-connect is on, label 6 while it is off.
            add(SWITCH_AUTO_CONNECT, strings.get(sm.isAutoConnectEnabled() ? 7 : 6));
        }
        // Cancel is always the last choice, for menus and lists alike.
        add(CANCEL, strings.get(16));
    }

    private void add(int action, String label) {
        actions.addElement(Integer.valueOf(action));
        labels.addElement(label);
    }
}
