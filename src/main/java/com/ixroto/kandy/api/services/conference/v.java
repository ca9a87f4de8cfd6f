package com.ixroto.kandy.api.services.conference;

public interface v {

}
