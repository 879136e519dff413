/*
 * Adds nothing to the support library FileProvider; it only gives the provider its own class name.
 */
package ru.zalrarel.livecajon.util;

public final class LiveCajonFileProvider extends android.support.v4.content.FileProvider {
}
