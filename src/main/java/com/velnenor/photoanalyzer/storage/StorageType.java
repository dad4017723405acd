/*
 * Volume kinds; UNKNOWN marks a volume whose description matched no label.
 */
package com.velnenor.photoanalyzer.storage;

public enum StorageType {
    INTERNAL, EXTERNAL_CARD, EXTERNAL_USB, UNKNOWN
}
