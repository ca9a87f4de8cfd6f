package com.ixroto.kandy.api.services.a;

public interface f {

}
