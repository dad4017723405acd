package com.sonyericsson.album.util;

/**
 * Data class for Intent data types.
 */
public interface IntentData {
    /**
     * Synchronize online data.
     *
     * <p>
     * Input: EXTRA_USER_INITIATED_SYNCHRONIZE - should be set to 'true' when
     * the request is user initiated. If not present - asume "true".
     * </p>
     */
    public static final String ACTION_SYNCHRONIZE =
            "com.sonyericsson.album.data.online.SYNCHRONIZE";

    /**
     * Open Places Albums.
     * <p>
     * Input: nothing
     * </p>
     */
    public static final String ACTION_VIEW_PLACES =
            "com.sonyericsson.album.places.ACTION_VIEW";

    /**
     * Open the main activity, i.e., the Dashboard.
     */
    public static final String ACTION_ALBUM_MAIN =
            "com.sonyericsson.album.ACTION_MAIN";

    /**
     * Start the EditLocationActivity with Intent action.
     * Used for shortcut mode and Location Editor.
     * <p>
     * Input: ACTION_VIEW data (image uri); EXTRA_LAUNCHED_FROM_ALBUM - used to
     * hide the Osm_notification; EXTRA_SHOW_DASHBOARD; showing the album
     * dashboard or not
     * </p>
     */
    public static final String ACTION_EDIT_LOCATION =
            "com.sonyericsson.album.intent.action.EDIT_LOCATION";

    /**
     * Open the map page of a series of selected images.
     * <p>
     * Input: ACTION_VIEW data: list of images (as URI); EXTRA_LAUNCHED_FROM_ALBUM; the
     * intent shall open an intermediate activity to select currently displayed items
     * </p>
     */
    public static final String ACTION_SHOW_ON_MAP =
            "com.sonyericsson.album.intent.action.SHOW_ON_MAP";

    /**
     * Open a multiple-view mode for a series of given selected images.
     * This mode also provides action bar menu items for enabling shortcuts etc.
     * <p>
     * Input: ACTION_VIEW data: list of images (as URI); 'slideshow' boolean; 'launchedFromAlbum
     * boolean'
     * </p>
     */
    public static final String ACTION_VIEW_MULTIPLE =
            "com.sonyericsson.album.intent.action.ACTION_VIEW_MULTIPLE";

    /**
     * Open Globe Mode.
     * <p>
     * Input: nothing
     * </p>
     */
    public static final String ACTION_VIEW_GLOBE =
            "com.sonyericsson.album.globe.ACTION_VIEW";

    /**
     * Review the photo that being taken and the result of time-shift feature.
     */
    public static final String ACTION_REVIEW = "com.android.camera.action.REVIEW";

    /**
     * Review a Facebook photo.
     *
     * @deprecated Replaced by ACTION_REVIEW_FACEBOOK.
     */
    @Deprecated
    public static final String DEPRECATED_ACTION_REVIEW_FACEBOOK = "com.cooliris.media.action.REVIEW_FACEBOOK";

    /**
     * Review a Facebook photo.
     */
    public static final String ACTION_REVIEW_FACEBOOK = "com.sonyericsson.album.action.REVIEW_FACEBOOK";

    /**
     * Review a burst of photos.
     */
    public static final String ACTION_REVIEW_BURST =
            "com.sonyericsson.album.ACTION_REVIEW_BURST";

    /**
     * Notify changes of Album plugin settings.
     */
    public static final String ACTION_PLUGIN_CHANGED =
            "com.sonyericsson.album.PLUGIN_CHANGED";

    /**
     * Crop an image.
     */
    public static final String ACTION_CROP = "com.android.camera.action.CROP";

    /**
     * Notify changes of Album plugin enabled settings.
     */
    public static final String ACTION_PLUGIN_ENABLED =
            "com.sonyericsson.album.PLUGIN_ENABLED";

    /**
     * EXTRA_POSITION
     * <p>
     * Default: No position. Consider checking the 'selection' field instead
     * When a shortcut is activated, a position will otherwise be chosen by the
     * MediaCursor controller.
     */
    public static final String EXTRA_POSITION =
            "com.sonyericsson.album.intent.extra.EXTRA_POSITION";

    /**
     * Boolean.
     * <p>
     * Indicates that the Activity was launched from within Album. This flag
     * implies a different return path is desired. Used for the osm notification
     * and the location editor.
     * </p>
     */
    public static final String EXTRA_LAUNCHED_FROM_ALBUM = "launchedfromalbum";

    /**
     * EXTRA_SHOW_DASHBOARD
     * <P>
     * boolean, default true
     * </p>
     */
    public static final String EXTRA_SHOW_DASHBOARD =
            "com.sonyericsson.album.EXTRA_SHOW_DASHBOARD";

    /**
     * EXTRA_SLIDESHOW.
     * <p>
     * Boolean. Start the slideshow directly.
     * </p>
     */
    public static final String EXTRA_SLIDESHOW =
            "slideshow";

    /**
     * EXTRA_USER_INITIATED_SYNCHRONIZE.
     * <p>
     * Boolean. Determines whether the user has explicitly initiated syncing, or not.
     * </p>
     */
    public static final String EXTRA_USER_INITIATED_SYNCHRONIZE =
            "user_initiated_synchronize";

    /**
     * EXTRA_FACEBOOK_GRAPH_ID.
     * <p>
     * String. FacebookGraphId for the burst item which is untaggable at the time of Dialog launch.
     * </p>
     */
    public static final String EXTRA_FACEBOOK_GRAPH_ID = "facebookGraphId";

    /**
     * EXTRA_BURST_BUCKETID.
     * <p>
     * Long. Burst items bucket id.
     * </p>
     */
    public static final String EXTRA_BURST_BUCKET_ID = "burst_bucketId";

    /**
     * EXTRA_MIME_TYPE.
     * <p>
     * String. MimeType for the burst item which is untaggable at the time of Dialog launch.
     * </p>
     */
    public static final String EXTRA_MIME_TYPE = "mimeType";

    /**
     * EXTRA_CONTENT_IDS.
     * <p>
     * String of the burst items ids.
     * </p>
     */
    public static final String EXTRA_CONTENT_IDS =
            "com.sonyericsson.album.intent.extra.EXTRA_CONTENT_IDS";
}
