// Stand-in for a Play Core internal (com.google.android.play.core.assetpacks.F, here F_2) that merged app code makes (declaration only).
package com.google.android.play.core.assetpacks;

public class F_2 {
}
