package com.ixroto.kandy.api.services.events;

public interface aa {

}
