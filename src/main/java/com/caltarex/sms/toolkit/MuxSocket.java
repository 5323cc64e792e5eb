package com.caltarex.sms.toolkit;

/**
 * One logical socket to the sms stack: its sock id, its state and the mux connection that owns
 * it. Entries are never changed; MuxConnectionManager replaces them when the state changes.
 */
public class MuxSocket
{

	private final MuxConnection connection;
	/**
	 * One of the MuxConnectionManager socket states, compared with equals.
	 */
	private final Integer state;
	private final int channelId;

	public MuxSocket(MuxConnection connection, Integer state, int channelId)
	{
		this.connection = connection;
		this.state = state;
		this.channelId = channelId;
	}

	/**
	 * Null for a free socket.
	 */
	public MuxConnection getConnection()
	{
		return connection;
	}

	public Integer getState()
	{
		return state;
	}

	/**
	 * The sock id.
	 */
	public int getChannelId()
	{
		return channelId;
	}
}
