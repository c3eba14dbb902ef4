package com.ixrilia.zc;

import java.util.Vector;

/**
 * Keeps the last connected controller and the auto-connect setting of an application.
 */
public interface IStorage {

  /**
   * @param type the controller's id.
   * @return the connector last stored for the id, or <code>null</code>.
   */
  public IStreamConnector getLastStreamConnector(int type);

  /**
   * @param type the controller's id.
   * @param streamConnector the connector to store; <code>null</code> removes it.
   */
  public void setLastStreamConnector(int type, IStreamConnector streamConnector);

  /**
   * @return the connectors offered for a quick connect.
   */
  public Vector<IStreamConnector> getQuickStreamConnectorList();

  /**
   * @return whether the last connector is connected without asking.
   */
  public boolean isAutoConnectEnabled();

  /**
   * @param enabled whether the last connector is connected without asking.
   */
  public void setAutoConnectEnabled(boolean enabled);
}
