/*
 * Keeps recently used phone contacts in memory and finds them by database id, user id or phone
 * address. Each contact is stored once in an LRU cache under a primary key: the decimal contact id
 * when it is positive, otherwise the normalized user name. Two maps point secondary identifiers
 * (database ids, and normalized numbers or aliases) at that key. A lookup turns a secondary
 * identifier into the primary key and then reads the cache, so an index entry whose contact has
 * left the cache yields null. ContactManager buddy callbacks feed contacts in, and the eviction
 * hook removes the departing contact's id and number entries.
 */
package com.talsatix.contacts;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;

import com.talsatix.Buddy;
import com.talsatix.ContactManager;
import com.talsatix.GsmContact;
import com.talsatix.PhoneContactDetail;
import com.talsatix.ProfileManager;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.comm.subscription.CommLookup;
import com.talsatix.config.FeatureConfig;
import com.talsatix.helpers.CallHelper;
import com.talsatix.log.LogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsCache extends ContactManager.EmptyContactsListener implements ProfileManager.ProfileChangeListener {

    private static final String TAG = "e";

    /**
     * Created lazily under the class lock in getInstance, so all callers share one cache.
     */
    private static ContactsCache instance;

	/**
	 * LruCache counts each entry as size one by default, so this allows 500 contacts before the
	 * least recently used one is evicted.
	 */
	public final int maxSize = 500;
    @Nullable
	private LruCache<String, GsmContact> contactsByKey;

	private Map<Long, String> keyByDbId;
	private Map<String, String> keyByAlias;

	public static synchronized ContactsCache getInstance() {
		if (instance == null) {
			instance = new ContactsCache();
		}
		return instance;
	}

	private ContactsCache() {
		contactsByKey = new LruCache<String, GsmContact>(maxSize) {
			/**
			 * Called for entries that have been evicted or removed. This method
			 * is invoked when a value is evicted to make space, removed by a
			 * call to {@link #remove}, or replaced by a call to {@link #put}.
			 * <p/>
			 * <p>The method is called without synchronization: other threads may
			 * access the cache while this method is executing.
			 *
			 * @param evicted  true if the entry is being removed to make space, false
			 *                 if the removal was caused by a {@link #put} or {@link #remove}.
			 */
			@Override
			protected void entryRemoved(boolean evicted, String key, @Nullable GsmContact oldValue, GsmContact newValue) {
				super.entryRemoved(evicted, key, oldValue, newValue);
				// Runs on eviction, explicit removal and replacement alike. It removes only the
				// db-id entry and the normalized phone-number aliases. Region-code variants and
				// names added by putWithAlias stay in keyByAlias.
				if (oldValue != null) {
					if (oldValue.getContactId() > 0) {
						keyByDbId.remove(oldValue.getContactId());
					}
					if (oldValue.getPhoneEntries() != null && !oldValue.getPhoneEntries().isEmpty()) {
						for (PhoneContactDetail detail : oldValue.getPhoneEntries()) {
							keyByAlias.remove(normalizeKey(detail.number));
						}
					}
				}
			}
		};

		keyByDbId = new HashMap<Long, String>();
		keyByAlias = new HashMap<String, String>();
	}

	public final GsmContact getByUserId(@NonNull UserId userId) {
        // Reads the cache directly with no alias step. It therefore finds only contacts stored
        // under their user name, meaning those without a positive contact id.
        String key = keyOf(userId);
        return contactsByKey.get(key);
    }

    @Nullable
	public final synchronized GsmContact getByDbId(long dbId) {
		// Returns null both when the id was never indexed and when its contact has since been
		// evicted.
		String key = keyByDbId.get(dbId);
		GsmContact contact = null;
		if (key != null) {
			contact = contactsByKey.get(key);
			if (contact != null) {
				return contact;
			}
		}
		return contact;
	}

    @Nullable
    public final synchronized GsmContact getByAddress(String address) {
		// First tries the address itself as a primary key, which matches contacts stored under
		// their user name. It then falls back to the alias map, which holds phone numbers and
		// names.
		String key = normalizeKey(address);
		GsmContact contact = contactsByKey.get(key);
		if (contact != null) {
			return contact;
		}
		key = keyByAlias.get(key);
		if (key != null) {
			contact = contactsByKey.get(key);
			return contact;
		}
		return contact;
	}

	public static String normalizeKey(String value) {
        String normalizedValue;
        // Only the part before the first '@' is used. A null value throws. A value made only of
        // '@' characters splits into an empty array, so indexing it also throws.
        String[] dotSplit = value.split("@");
        String uri = dotSplit[0];
        normalizedValue =
                CallHelper.stripLeadingPlus(
                        CallHelper.formatNational(
                                CallHelper.addLeadingPlus(uri)));
        // A raw part ending in '_hunt' gets that suffix again after formatting, so the key of a
        // hunt address ends in '_hunt'.
        if (uri.endsWith("_hunt")) {
            normalizedValue = normalizedValue + "_hunt";
        }
        return normalizedValue;
    }

	/**
	 * The user's address as it stands, the part before the first '@' (a number's digits, country
	 * code first), from which the lookups by user id derive the other key forms.
	 */
	public static String toAddress(String name) {
		return name.split("@")[0];
	}

    private static String keyOf(UserId contact) {
        String key;
        // EPB-service ids and restricted ids are used by their raw name. Every other id goes
        // through normalizeKey.
        boolean normalize = !TServiceId.EPBServiceId.equals(contact.getServiceId())
                && !contact.isRestricted();
        if (normalize) {
            key = normalizeKey(contact.getName());
        } else {
            key = contact.getName();
        }
        return key;
    }

    /**
     * The method itself takes no lock, while each put takes it separately. Other threads can
     * therefore read a partly loaded cache. The log records the count and the elapsed
     * milliseconds.
     */
    public final void putAll(List<GsmContact> list) {
        LogManager.logger.debug(TAG + ":putAll: STARTED");
        long startMils = System.currentTimeMillis();

        for (GsmContact contact : list) {
            put(contact);
        }
        long endMils = System.currentTimeMillis();
        LogManager.logger.debug(TAG + ":putAll: FINISHED contacts size: " + list.size() +
                " took " + String.valueOf(endMils - startMils) + " ms");
    }

    public final synchronized void put(@NonNull GsmContact contact) {
        String key = null;
        // A positive database id becomes the primary key. Without one, the normalized user name is
        // used, and a contact with neither is logged and skipped.
        if (contact.getContactId() > 0) {
            key = String.valueOf(contact.getContactId());
        } else {
            if (contact.getUserId() == null) {
                LogManager.logger.error("ContactsCache:put:broken contact missing params ");
                return;
            }
            key = normalizeKey(contact.getUserId().getName());
        }
        // The cache insert has to come before the index updates. Replacing a key fires
        // entryRemoved, which deletes the old contact's db-id and number entries. Indexing first
        // would let that callback wipe the entries just added.
        contactsByKey.put(key, contact);
        if (contact.getContactId() > 0) {
            keyByDbId.put(contact.getContactId(), key);
        }
        if (contact.getPhoneEntries() != null && !contact.getPhoneEntries().isEmpty()) {
            for (PhoneContactDetail detail : contact.getPhoneEntries()) {
                String number = normalizeKey(detail.number);
                keyByAlias.put(number, key);

                boolean isAddDefaultRegionCodeEnabled = FeatureConfig
                        .getBoolean2("featureEnable_add_default_region_code_for_calls");
                // When the feature flag is on, an 8-character normalized number gets a second
                // alias pointing at the same key. That alias is the default region code added to
                // the raw number, with the leading plus stripped.
                if (isAddDefaultRegionCodeEnabled && number.length() == 8
                        && CommLookup.resolveUserNumber() != null) {
                    String defPrefix = CommLookup.resolveUserNumber();
                    number = CallHelper.addDefaultRegionCode(defPrefix, detail.number);
                    number = CallHelper.stripLeadingPlus(number);
                    keyByAlias.put(number, key);
                }
            }
        }
    }

    @Override
    public void onBuddyChanged(@Nullable ArrayList<Buddy> buddies) {
        super.onBuddyChanged(buddies);
        // Each GsmContact buddy is stored and its user name is registered as an alias.
        // getByAddress can then find the buddy by that name even when it is keyed by its contact
        // id.
        if (buddies != null) {
            GsmContact contact;
            for (Buddy buddy : buddies) {
                // Non-GsmContact buddies are skipped here, as in onBuddyAdded.
                if (buddy instanceof GsmContact) {
                    contact = (GsmContact) buddy;
                    putWithAlias(buddy.getUserId().getName(), contact);
                }
            }
        }
    }

    @Override
    public void onBuddyAdded(@Nullable ArrayList<Buddy> buddies) {
        super.onBuddyAdded(buddies);
        if (buddies != null) {
            for (Buddy buddy : buddies) {
                if (buddy instanceof GsmContact) {
                    GsmContact contact = (GsmContact) buddy;
                    putWithAlias(buddy.getUserId().getName(), contact);
                }
            }
        }
    }

    @Override
    public final void onProfileChanged(@NonNull UserId userId) {
        // Looks the contact up directly by name, normalized unless the id is restricted. Only
        // contacts stored under their user name are refreshed, and the method takes no lock.
        String contactKey = userId.getName();
        if (!userId.isRestricted()) {
            contactKey = normalizeKey(contactKey);
        }
        LogManager.logger.info("ContactCache: onContactProfileChanged(): userId: " + contactKey);
        GsmContact contact = contactsByKey.get(contactKey);
        if (contact != null) {
            contact.refreshFringRecord();
        }
    }

    public final synchronized void putWithAlias(String alias, @NonNull GsmContact contact) {
        put(contact);
        // Derives the key the same way put does. When put skipped the contact for having neither
        // id, this method returns without adding an alias.
        String key;
        if (contact.getContactId() > 0) {
            key = String.valueOf(contact.getContactId());
        } else if (contact.getUserId() != null) {
            key = normalizeKey(contact.getUserId().getName());
        } else {
            return;
        }
        // The alias is stored normalized, like the lookup keys.
        keyByAlias.put(normalizeKey(alias), key);
    }

    public final synchronized void clear() {
        // The maps are emptied first. evictAll then fires entryRemoved for every contact, and
        // those removals find nothing left to delete.
        keyByDbId.clear();
        keyByAlias.clear();
        contactsByKey.evictAll();
    }

    @Override
    public final void onProfileUpdated() {
    }
}
