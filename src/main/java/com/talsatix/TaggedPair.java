/*
 * Holds a tag string and two untyped values, all set by the constructor.
 */
package com.talsatix;

public final class TaggedPair
{
	private String tag;
	private Object first;
	private Object second;

	public TaggedPair(String tag, Object arg1, Object arg2)
	{
		super();
		this.tag = tag;
		this.first = arg1;
		this.second = arg2;
	}
}
