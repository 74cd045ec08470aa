package com.renrinix.controller.stream;

/**
 * Stand-in for the drone SDK's per-frame user metadata: the base type of the metadata a
 * {@link UserMetadataDeserializer} extracts from a video frame.
 */
public class UserMetadata {
}
