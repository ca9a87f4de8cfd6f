package com.talsatix.fring2Libs;

/**
 * Class used to represent one contact information : display name, phone number.
 *
 */

public class ContactInfo {
	/** Id */
	private long mId;
	/** Type*/
	private int mType;
	/** Display name */
	private String mDisplayName;
	/** phone number */
	private String mPhoneNumber;
	
	/**
	 * Instantiates a new contact info.
	 *
	 * @param id the id
	 */
	public ContactInfo(long id){
		// Only the id is set here; type stays 0 and the strings stay null until set.
		mId =id;
	}
	
	/**
	 * Instantiates a new contact info.
	 *
	 * @param id the id
	 * @param type the type
	 * @param displayName the display name
	 * @param phoneNumber the phone number
	 */
	public ContactInfo(long id, int type, String displayName, String phoneNumber){
		// Delegates the id to the one-argument constructor; all values are stored as given, nulls
		// included.
		this(id);
		mType = type;
		mDisplayName = displayName;
		mPhoneNumber = phoneNumber;
	}

	/**
	 * Sets the id.
	 *
	 * @param id the new id
	 */
	public void setId(long id){
		// The id stays mutable after construction, like every other field; nothing is
		// synchronized.
		mId = id;
	}

	/**
	 * Gets the id.
	 *
	 * @return the id
	 */
	public long getId(){
		return	mId;
	}
	
	/**
	 * Sets the type.
	 *
	 * @param type the new type
	 */
	public void setType(int type) {
		this.mType = type;
	}

	/**
	 * Gets the type.
	 *
	 * @return the type
	 */
	public int getType() {
		return mType;
	}
	

	/**
	 * Sets the display name.
	 *
	 * @param displayName the new display name
	 */
	public void setDisplayName(String displayName) {
		// Accepts null or any string, with no trimming or validation.
		this.mDisplayName = displayName;
	}

	/**
	 * Gets the display name.
	 *
	 * @return the display name
	 */
	public String getDisplayName() {
		return mDisplayName;
	}

	/**
	 * Sets the phone number.
	 *
	 * @param phoneNumber the new phone number
	 */
	public void setPhoneNumber(String phoneNumber) {
		// Accepts null or any string; the number is not checked or normalized.
		this.mPhoneNumber = phoneNumber;
	}

	/**
	 * Gets the phone number.
	 *
	 * @return the phone number
	 */
	public String getPhoneNumber() {
		return mPhoneNumber;
	}
}
