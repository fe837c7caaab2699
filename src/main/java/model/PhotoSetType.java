/*
 * Four plain constants with no fields or behaviour of their own.
 */
package model;

/**
 * What a photo is decoded for; picks its target size (FileLoader.decodeScaledForType).
 */
public enum PhotoSetType {
    FEED,
    CHATT,
    PROFILE,
    GROUP
}
