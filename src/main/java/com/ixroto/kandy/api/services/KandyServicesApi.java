package com.ixroto.kandy.api.services;

/** The services as the core hands them out. */
public interface KandyServicesApi extends KandyServices {
}
