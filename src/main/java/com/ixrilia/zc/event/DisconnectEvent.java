package com.ixrilia.zc.event;

import com.ixrilia.zc.Controller;

/**
 * A controller disconnected.
 */
public class DisconnectEvent extends ControllerEvent {
	private final boolean unexpected;

	/**
	 * HiddenState shows its disconnect message only when this is true.
	 */
	public DisconnectEvent(Controller src, boolean unexpected)
	{
		super(src);
		this.unexpected = unexpected;
	}

	/**
	 * @return <code>true</code> if the link dropped, <code>false</code> after
	 *         {@link Controller#disconnect()}.
	 */
	public boolean isUnexpected()
	{
		return unexpected;
	}
}
