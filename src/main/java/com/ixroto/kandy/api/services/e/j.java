/*
 * Abstract class j declares no members, so subclasses inherit nothing from it.
 */
package com.ixroto.kandy.api.services.e;

public abstract class j {

}
