/*
 * IOException subtype that adds no fields or constructors of its own.
 */
package com.ixroto.kandy.api.error;

import java.io.IOException;

public final class KandyIOException extends IOException
{
}
