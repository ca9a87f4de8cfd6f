package com.ixroto.kandy.api.services.group;

public interface k {

}
