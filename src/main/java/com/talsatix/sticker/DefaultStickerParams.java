/*
 * Sticker request parameters that add nothing to the base sticker fields.
 */
package com.talsatix.sticker;

import org.json.JSONObject;

public final class DefaultStickerParams extends BaseStickerParams {

    public DefaultStickerParams() {
        super();
    }

    @Override
    public final JSONObject getParams() {
        super.getParams();
        return super.getParams();
    }

}
