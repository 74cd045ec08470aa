package io.fabric.sdk.android;

/**
 * Stand-in for a Fabric kit (crash reporting SDK): the type the kits share.
 */
public abstract class Kit {
}
