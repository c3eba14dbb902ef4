/*
 * Robolectric tests that drive StateManager through its UI states: the controller search and
 * connect, the no-result message, the menu's disconnect, the auto-connect switch and a dropped
 * connection. Each test waits until the current state has the expected class or message, then acts
 * on that state object (startConnectionProcess, showMenu, choose, dismiss, cancel). It then checks
 * titles, choices, messages, the storage and the Controller's connection. PairedController
 * supplies the other side of each connection and the listed name, and setUp calls
 * PairedController.pair() before it gets the storage and the manager.
 */
package com.ixrilia.zc.ui;

import static com.ixrilia.zc.PairedController.LISTED_NAME;
import static com.ixrilia.zc.PairedController.handshake;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ixrilia.zc.AndroidApplicationStorage;
import com.ixrilia.zc.Controller;
import com.ixrilia.zc.DeviceFactory;
import com.ixrilia.zc.IStorage;
import com.ixrilia.zc.IStreamConnector;
import com.ixrilia.zc.PairedController;

import java.lang.reflect.Field;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StateManagerTest {
  /**
   * A btspp URL for address 001122334455 on channel 1, with authentication, encryption and master
   * role off; the tests that connect without a search build their connector from it.
   */
  private static final String URI = "btspp://001122334455:1;authenticate=false;encrypt=false;master=false";

  /**
   * The connected slot is CONTROLLER_1, and the same constant keys the last connector in storage,
   * so the two must match for the menu and auto-connect checks.
   */
  private final Controller controller = new Controller(Controller.CONTROLLER_1);
  private IStorage storage;
  private StateManager manager;

  @Before
  public void setUp() throws Exception {
    PairedController.pair();
    storage = AndroidApplicationStorage.getStorage(RuntimeEnvironment.getApplication());
    manager = StateManager.getStateManager(controller, storage);
  }

  /** Waits for the UI to show a state of the class, and returns it. */
  private <T extends State> T await(Class<T> type) throws InterruptedException {
    // The simple class name is the label of the wait; the state is read again after the wait, so
    // if it has already changed, type.cast throws ClassCastException.
    PairedController.await(type.getSimpleName(), () -> type.isInstance(manager.getCurrentState()));
    return type.cast(manager.getCurrentState());
  }

  private MessageDialogState awaitMessage(String message) throws InterruptedException {
    // Both the dialog type and the exact text must match, so an earlier message dialog with other
    // text does not end the wait.
    PairedController.await(message, () -> manager.getCurrentState() instanceof MessageDialogState
        && message.equals(((MessageDialogState) manager.getCurrentState()).getMessage()));
    return (MessageDialogState) manager.getCurrentState();
  }

  /** The connector that the connecting state connects, once the UI shows that state. */
  private IStreamConnector connecting() {
    // Gives null until the UI is in the processing dialog, so a PairedController built with
    // this::connecting sees no connector before then.
    if (!(manager.getCurrentState() instanceof ProcessingDialogStateImpl)) {
      return null;
    }
    try {
      // Reads the private field named connector; renaming that field in ProcessingDialogStateImpl
      // makes this throw, and the test fails with an AssertionError.
      Field connector = ProcessingDialogStateImpl.class.getDeclaredField("connector");
      connector.setAccessible(true);
      return (IStreamConnector) connector.get(manager.getCurrentState());
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  @Test
  public void theConnectionProcessSearchesAndConnectsTheChosenController() throws Exception {
    await(HiddenState.class).startConnectionProcess();
    UserChoiceStateImpl list = await(UserChoiceStateImpl.class);
    assertEquals("Select a controller", list.getTitle());
    assertArrayEquals(new String[] {LISTED_NAME, "Cancel"}, list.getChoices());

    // The peer is set up before choose(0), so it exists when the connecting state opens its
    // connector.
    new PairedController(this::connecting, handshake(3));
    list.choose(0);
    awaitMessage("Connected to " + LISTED_NAME + ".");
    // No dismiss is called here: after a successful connect the UI goes back to hidden by itself.
    await(HiddenState.class);
    assertTrue(controller.isConnected());
    // A successful connect stores the chosen connector as the last one for the slot.
    assertEquals(LISTED_NAME, storage.getLastStreamConnector(Controller.CONTROLLER_1).getName());
  }

  @Test
  public void whenNoControllerIsFoundTheMessageLeadsToTheMenu() throws Exception {
    // An empty bonded set means the search finds nothing.
    shadowOf(PairedController.bluetooth()).setBondedDevices(new HashSet<>());
    await(HiddenState.class).startConnectionProcess();
    MessageDialogState message = await(MessageDialogState.class);
    assertEquals(1, message.getDialogType());
    assertTrue(message.getMessage().startsWith("No controllers were found."));
    message.dismiss();
    // No last connector has been stored in this test, and the menu has no Connect to entry;
    // compare the four choices at the end of theMenuWhenConnectedDisconnects.
    assertArrayEquals(new String[] {"Search for controllers", "Turn auto-connect off", "Cancel"},
        await(UserChoiceStateImpl.class).getChoices());
  }

  @Test
  public void theMenuWhenConnectedDisconnects() throws Exception {
    // Connects directly, without the UI, after storing the connector as the last one, so the menu
    // opens in its connected form.
    IStreamConnector connector = DeviceFactory.getStreamConnector(LISTED_NAME, URI);
    storage.setLastStreamConnector(Controller.CONTROLLER_1, connector);
    new PairedController(connector, handshake(3));
    controller.connect(connector);

    await(HiddenState.class).showMenu();
    UserChoiceStateImpl menu = await(UserChoiceStateImpl.class);
    assertEquals("Connected: " + LISTED_NAME, menu.getTitle());
    assertArrayEquals(new String[] {"Disconnect", "Turn auto-connect off", "Cancel"}, menu.getChoices());
    menu.choose(0);
    // The disconnecting state's message is read through getDisconnectingState, not the current
    // state, which this check does not wait for.
    assertEquals("Disconnecting from " + LISTED_NAME + "...", ((ProcessingDialogState) manager.getDisconnectingState()).getMessage());
    awaitMessage("Disconnected from " + LISTED_NAME + ".");
    assertFalse(controller.isConnected());
    // Once disconnected, the stored last connector adds a Connect to entry at index 1, which moves
    // auto-connect to index 2.
    assertArrayEquals(new String[] {"Search for controllers", "Connect to " + LISTED_NAME, "Turn auto-connect off", "Cancel"},
        await(UserChoiceStateImpl.class).getChoices());
  }

  @Test
  public void autoConnectIsSwitchedInTheMenuAndConnectsTheLastControllerWithoutASearch() throws Exception {
    await(HiddenState.class).showMenu();
    UserChoiceStateImpl menu = await(UserChoiceStateImpl.class);
    // The first choose(1) turns auto-connect off, so the test expects it on at the start; the
    // storage changes before the message is awaited.
    menu.choose(1);
    assertFalse(storage.isAutoConnectEnabled());
    awaitMessage("Auto-connect is off.").dismiss();
    assertEquals("Turn auto-connect on", await(UserChoiceStateImpl.class).getChoices()[1]);
    // choose(1) is called on the first menu reference again; its label at index 1 now reads Turn
    // auto-connect on.
    menu.choose(1);
    assertTrue(storage.isAutoConnectEnabled());
    awaitMessage("Auto-connect is on: the last controller connects when you start.").dismiss();
    await(UserChoiceStateImpl.class).cancel();

    storage.setLastStreamConnector(Controller.CONTROLLER_1, DeviceFactory.getStreamConnector(LISTED_NAME, URI));
    await(HiddenState.class).startConnectionProcess();
    // With auto-connect on and a last connector stored, startConnectionProcess goes straight to
    // the connecting dialog with no list. It does so at once, since no wait comes before this
    // cast.
    assertEquals("Connecting to " + LISTED_NAME + "...", ((ProcessingDialogState) manager.getCurrentState()).getMessage());
    new PairedController(this::connecting, handshake(3));
    awaitMessage("Connected to " + LISTED_NAME + ".");
    assertTrue(controller.isConnected());
  }

  @Test
  public void aFailedConnectShowsTheMessageThenTheListAgain() throws Exception {
    await(HiddenState.class).startConnectionProcess();
    UserChoiceStateImpl list = await(UserChoiceStateImpl.class);
    // The adapter is turned off after the list has appeared, so the choice fails when it tries to
    // connect.
    shadowOf(PairedController.bluetooth()).setEnabled(false);
    list.choose(0);
    MessageDialogState failed = awaitMessage("The controller could not be connected.");
    assertEquals(1, failed.getDialogType());
    failed.dismiss();
    // After dismissal the list shown is equal to the one from before the failure.
    assertEquals(list, await(UserChoiceStateImpl.class));
    list.cancel();
    await(HiddenState.class);
  }

  @Test
  public void anUnexpectedDisconnectWhileHiddenIsTold() throws Exception {
    IStreamConnector connector = DeviceFactory.getStreamConnector(LISTED_NAME, URI);
    PairedController side = new PairedController(connector, handshake(3));
    controller.connect(connector);
    // The peer ends the connection while the UI is hidden, which must raise the message on its
    // own.
    side.drop();
    awaitMessage("The controller was disconnected unexpectedly.").dismiss();
    assertEquals("No controller connected", await(UserChoiceStateImpl.class).getTitle());
  }
}
