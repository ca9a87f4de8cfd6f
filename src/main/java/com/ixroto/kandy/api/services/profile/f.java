package com.ixroto.kandy.api.services.profile;

public interface f {

}
