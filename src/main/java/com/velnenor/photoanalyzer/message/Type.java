/*
 * String identifiers that each message constructor passes to Message. Background triggers and the
 * foreground request and release pairs each have a value; the prepare message shares
 * REQUEST_FACE_RECOGNITION.
 */
package com.velnenor.photoanalyzer.message;

public interface Type {
    public String BOOT = "boot";
    public String IMAGES_CHANGED = "images_changed";
    public String POWER_CONNECTED = "power_connected";
    public String CONTACT_MERGE = "contact_merge";

    public String REQUEST_FACE_RECOGNITION = "request_face_recognition";
    public String RELEASE_FACE_RECOGNITION = "release_face_recognition";

    public String REQUEST_SIMILAR_DETECTION = "request_similar_detection";
    public String RELEASE_SIMILAR_DETECTION = "release_similar_detection";
}
