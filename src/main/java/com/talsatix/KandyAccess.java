/*
 * Offers one static getter returning a string read through the SDK session.
 */
package com.talsatix;

public final class KandyAccess {

    public static String getAccountId(){
        return com.ixroto.kandy.api.KandySdk.getSession().a().b();
    }
}
