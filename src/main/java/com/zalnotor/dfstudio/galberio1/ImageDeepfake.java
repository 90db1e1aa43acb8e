/*
 * Empty final class that declares no fields and no methods.
 */
package com.zalnotor.dfstudio.galberio1;

public final class ImageDeepfake {
}
