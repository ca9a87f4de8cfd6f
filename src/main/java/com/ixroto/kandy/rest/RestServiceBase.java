package com.ixroto.kandy.rest;

import com.ixroto.kandy.rest.api.RestRequests;

/**
 * Base for implementations of the REST requests.
 */
public abstract class RestServiceBase implements RestRequests {
}
