package com.gallevan.utils;

/**
 * The same listener as com.gallevan.listeners.CustomAnimatorListener, under the name MainActivity
 * imports.
 */
public class CustomAnimatorListener extends com.gallevan.listeners.CustomAnimatorListener {
}
