/*
 * Empty abstract base extended by request parameter classes such as the address book params.
 */
package com.ixroto.kandy.response;

public abstract class RequestParams {
}
