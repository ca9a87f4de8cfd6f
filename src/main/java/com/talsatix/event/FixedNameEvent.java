package com.talsatix.event;

/**
 * Marks events that keep the display name they were stored with: reading them back does not
 * replace it with the matching contact's name (see TimelineEvent.readFromCursor). Hunt-group calls
 * carry the hunt group's name rather than the caller's.
 */
public interface FixedNameEvent {
}
