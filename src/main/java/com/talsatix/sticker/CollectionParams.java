/*
 * Sticker request parameters for one collection: the base sticker fields plus its id under
 * collection_id, used to build collection file URLs.
 */
package com.talsatix.sticker;

import org.json.JSONObject;

public final class CollectionParams extends BaseStickerParams {
    private String collectionId;

    public CollectionParams(String value) {
        super();
        this.collectionId = value;
    }

    @Override
    public final JSONObject getParams() {
        JSONObject params = super.getParams();
        putString(params, "collection_id", this.collectionId);
        return params;
    }

}
