// Stand-in for a Play Core internal (com.google.android.play.core.assetpacks.n, here n_2) that merged app code implements (declaration only).
package com.google.android.play.core.assetpacks;

public interface n_2 {
}
