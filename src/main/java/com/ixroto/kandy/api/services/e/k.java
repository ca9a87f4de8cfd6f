package com.ixroto.kandy.api.services.e;

public interface k {

}
