package de.dalrerex.sdk.dataextraction;

/** Application-specific resources. */
public final class R {
}
