package com.ixroto.kandy.api.error;

/**
 * General {@link KandyException}.
 */
public final class KandyGeneralException extends KandyException
{
	/**
	 * Constructs with the specified message.
	 * 
	 * @param msg the message
	 */
	public KandyGeneralException(final String msg)
	{
		// Inherits the fixed code 10501 from KandyException.
		super(msg);
	}
}
