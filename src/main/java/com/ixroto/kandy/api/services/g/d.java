package com.ixroto.kandy.api.services.g;

public interface d {

}
