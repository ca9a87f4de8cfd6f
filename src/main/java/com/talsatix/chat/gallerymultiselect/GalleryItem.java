/*
 * Serializable value holder for one gallery image: its grid position, title, file path, selection
 * flag and id. Equality and hashing depend only on id and path, so two items for the same id and
 * path match even if their position, title or selection differ.
 */
package com.talsatix.chat.gallerymultiselect;

import java.io.Serializable;

public final class GalleryItem implements Serializable {

    /**
     * Starts at 0 until setPosition is called.
     */
    private int position = 0;
    private String title;
    private String path;
    private boolean selected;
    private long id;

    //---------------------------------------------------------------
    public final int getPosition() {
        return position;
    }

    //---------------------------------------------------------------

    public final void setPosition(int position) {
        this.position = position;
    }

    //---------------------------------------------------------------

    public final void setTitle(String title) {
        this.title = title;
    }

    //---------------------------------------------------------------
    public final String getPath() {
        return path;
    }

    //---------------------------------------------------------------
    public final void setPath(String path) {
        this.path = path;
    }

    //---------------------------------------------------------------
    public final boolean isSelected() {
        return selected;
    }

    //---------------------------------------------------------------

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    //---------------------------------------------------------------

    public final void setId(long id) {
        this.id = id;
    }

    //---------------------------------------------------------------
    public final long getId() {
        return id;
    }

    //---------------------------------------------------------------

    //region Overriding
    @Override
    public final int hashCode() {
        // The long sum is cast to int, keeping only its low 32 bits; for example, id 5 and a path
        // hash of 100 give 105. A path must be set before hashing.
        return (int) (this.id + this.path.hashCode());
    }

    @Override
    public final boolean equals(Object object) {
        if (object instanceof GalleryItem) {
            GalleryItem guest = (GalleryItem) object;
            // The reference check covers the case where both paths are the same object, including
            // both null, before equals is called.
            return (this.id == guest.id && (this.path == guest.path || this.path.equals(guest.path)));
        }
        return false;
    }
    //endregion
}
