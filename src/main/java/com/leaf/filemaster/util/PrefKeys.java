package com.leaf.filemaster.util;

/**
 * Keys in the "easyclean" preferences.
 */
public class PrefKeys {
    /**
     * Saved values live under these exact strings; renaming one loses what users already stored.
     */
    public static final String DELETE_IMAGE_TYPE_RECYCLE_KEY = "delete_image_type_recycle";
    public static final String VIEW_GALLERY_TYPE_KEY = "view_gallery_type";
}
