/*
 * Sticker request parameters for one content file: the base sticker fields plus its UUID under
 * content_uuid, used for content file URLs.
 */
package com.talsatix.sticker;

import org.json.JSONObject;

public final class ContentFileParams extends BaseStickerParams {
    private String contentUuid;

    public ContentFileParams(String contentUuid) {
        super();
        this.contentUuid = contentUuid;
    }

    @Override
    public final JSONObject getParams() {
        final JSONObject params = super.getParams();
        putString(params, "content_uuid", contentUuid);
        return params;
    }
}
