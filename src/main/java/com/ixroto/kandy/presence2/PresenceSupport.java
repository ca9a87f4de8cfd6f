package com.ixroto.kandy.presence2;

/**
 * Class for presence support
 *
 */
public final class PresenceSupport
{
}
