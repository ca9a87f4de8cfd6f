package com.ixroto.kandy.api.services.i;

public interface c {

}
