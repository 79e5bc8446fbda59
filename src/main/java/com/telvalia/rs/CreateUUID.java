/*
 * Gives a random UUID as its 36-character hyphenated text.
 */
package com.telvalia.rs;

import java.util.UUID;

public class CreateUUID {

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }
}
