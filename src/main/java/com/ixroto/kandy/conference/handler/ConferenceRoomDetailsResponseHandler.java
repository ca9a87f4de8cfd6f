/*
 * Builds ConferenceRoomDetails from a room details reply and passes it to the
 * ConferenceDetailsCallback. A null reply is reported as error 10501 through the inherited
 * handleEvent.
 */
package com.ixroto.kandy.conference.handler;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.conference.ConferenceDetailsCallback;
import com.ixroto.kandy.api.services.conference.ConferenceRoomDetails;
import com.ixroto.kandy.response.ResponseHandler;

import org.json.JSONObject;

public final class ConferenceRoomDetailsResponseHandler extends ResponseHandler
{

    public ConferenceRoomDetailsResponseHandler(ConferenceDetailsCallback handler)
    {
        super(handler);
    }

    @Override
    public final void onSuccess(JSONObject result)
    {
        KandyLog.logDebug("KandyMultiPartyConferenceRoomDetailsResponceHandler", "parseResponse:  result = " + result);

        if (result == null)
        {
            handleEvent(10501, " empty response");
        }
        else
        {
            // The inherited listener field is cast to ConferenceDetailsCallback, so the
            // constructor must have been given that type. Nothing that fromJson filled in is
            // checked before delivery.
            ConferenceRoomDetails room = new ConferenceRoomDetails();
            room.fromJson(result);
            ((ConferenceDetailsCallback) listener).onDetailsReceived(room);
        }
    }
}
