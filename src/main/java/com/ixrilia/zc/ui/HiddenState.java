package com.ixrilia.zc.ui;

import com.ixrilia.zc.event.BatteryEvent;
import com.ixrilia.zc.event.ControllerEvent;
import com.ixrilia.zc.event.DisconnectEvent;
import com.ixrilia.zc.event.IStatusListener;

/**
 * The state in which the user interface shows nothing. The game leaves it to connect a
 * controller or to show the menu; an unexpected disconnect meanwhile shows a message.
 */
public final class HiddenState extends State {

    HiddenState(StateManager stateManager) {
        super(stateManager);
        // The listener is never removed here. Since moveTo does nothing unless this state is
        // current, a disconnect seen while another state is shown is ignored.
        stateManager.getController().addStatusListener(new IStatusListener() {
            public void batteryUpdate(BatteryEvent event) {
            }

            public void connected(ControllerEvent event) {
            }

            public void disconnected(DisconnectEvent event) {
                if (event.isUnexpected()) {
                    moveTo(getStateManager().getUnexpectedDisconnectMessageDialogState());
                }
            }
        });
    }

    protected void start() {
        // shows nothing
    }

    /**
     * Connects a controller: the last one if auto-connect is on and there is one, else asks the
     * user to pick one of the quick-connect list if there is one, else searches.
     */
    public void startConnectionProcess() {
        StateManager sm = getStateManager();
        // Recorded so that cancelling a device list returns to the hidden state instead of the
        // menu.
        sm.setEnteredUiViaStartConnectionProcess(true);
        // Auto-connect needs both the setting and a stored connector; otherwise the quick list is
        // offered.
        if (sm.isAutoConnectEnabled() && sm.hasLastStreamConnector()) {
            moveTo(sm.getConnectingToLastState());
        } else if (sm.hasQuickStreamConnectorList()) {
            moveTo(sm.getShowingQuickConnectDeviceListState());
        } else {
            moveTo(sm.getSearchingForDeviceState());
        }
    }

    /**
     * Shows the menu for the controller as it is, connected or not.
     */
    public void showMenu() {
        StateManager sm = getStateManager();
        // Cleared so that cancelling a device list returns to the disconnected menu.
        sm.setEnteredUiViaStartConnectionProcess(false);
        moveTo(sm.getController().isConnected() ? sm.getMenuConnectedState() : sm.getMenuDisconnectedState());
    }
}
