/*
 * Interface that adds no members to the type it extends.
 */
package com.talsatix;

import com.ixroto.kandy.api.services.group.m;

public interface ChatServiceListener extends m {

}
