package com.ixroto.kandy.spidr.registration;

import com.ixroto.kandy.api.session.ConnectionState;
import com.ixroto.kandy.api.session.RegistrationState;
import com.ixroto.mobile.NotificationStates;
import com.ixroto.mobile.RegistrationStates;

/**
 * Class to map internal state types to external types.
 *
 */
public final class RegistrationStateMapper
{
	/**
	 * Map the input to a {@link ConnectionState}.
	 *
	 * @param status The input.
	 * @return The {@link ConnectionState}.
	 */
	public static ConnectionState toNotificationStatus(NotificationStates status)
	{

		// Null maps to DISCONNECTED here, because a switch on a null enum would throw
		// NullPointerException.
		if (status == null)
		    return ConnectionState.DISCONNECTED;
		// The result.
		ConnectionState state;

		// Handle the mapping.
		switch (status)
		{

			case CONNECTED:

			    state = ConnectionState.CONNECTED;
				break;

			case DISCONNECTED:

			    state = ConnectionState.DISCONNECTED;
				break;

			// Any other notification state is reported as DISCONNECTED, so callers only ever see
			// these two values.
			default:

			    state = ConnectionState.DISCONNECTED;
				break;
		}

		return state;
	}

	/**
	 * Map the input to a {@link RegistrationState}.
	 *
	 * @param status The input.
	 * @return The {@link RegistrationState}.
	 */
	public static RegistrationState toRegistrationStatus(RegistrationStates status)
	{

		// Null maps to UNREGISTERED here, because a switch on a null enum would throw
		// NullPointerException.
		if (status == null)
        {
            return RegistrationState.UNREGISTERED;
        }
		// The result.
		RegistrationState state;

		// Handle the mapping.
		switch(status)
		{
            case REGISTERED:
                state = RegistrationState.REGISTERED;
                break;

            case UNREGISTERED:
                state = RegistrationState.UNREGISTERED;
                break;

            // Every state other than REGISTERED reads as UNREGISTERED.
            default:
                state = RegistrationState.UNREGISTERED;
                break;
        }

		return state;
	}
}
