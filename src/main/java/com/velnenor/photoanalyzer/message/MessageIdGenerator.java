package com.velnenor.photoanalyzer.message;

import java.util.UUID;

/**
 * This class represents message ID generator.
 */
public class MessageIdGenerator {

    /**
     * Generates new message ID.
     * @return the ID of message
     */
    public static String newId() {
        // A random UUID string of 36 characters, so IDs do not repeat in practice.
        return UUID.randomUUID().toString();
    }
}
