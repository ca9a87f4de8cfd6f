/*
 * Base media record holding an id and a content Uri, which MediaDTO extends.
 */
package com.talsatix.dto;

import android.net.Uri;

public class BaseMediaDTO {

    public String id;

    public Uri uri;

}
