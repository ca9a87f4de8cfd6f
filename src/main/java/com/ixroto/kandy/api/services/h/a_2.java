package com.ixroto.kandy.api.services.h;

public interface a_2 {

}
