/*
 * A JSON-serializable item that reports its ItemType and a type name.
 */
package com.ixroto.kandy.chat.sync.callbacks;

import com.ixroto.kandy.events.model.JsonSerializable;

public interface TypedItem extends JsonSerializable{

	public ItemType getItemType();

	public String getTypeName();
}
