package com.ixroto.kandy.api.services.events2;

public interface d {

}
