// Stand-in for AndroidX WebKit's boundary interface org.chromium.support_lib_boundary.FeatureFlagHolderBoundaryInterface (declaration only).
package org.chromium.support_lib_boundary;

public interface FeatureFlagHolderBoundaryInterface {
    String[] getSupportedFeatures();
}
