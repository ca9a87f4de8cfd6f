package com.ixroto.kandy.api.services.j;

public interface a_2 {

}
