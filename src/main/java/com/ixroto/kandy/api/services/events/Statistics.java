/*
 * A marker interface that declares no methods at all.
 */
package com.ixroto.kandy.api.services.events;

public interface Statistics
{
}
