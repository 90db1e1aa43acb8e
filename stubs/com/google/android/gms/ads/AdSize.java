// Stand-in for Google Mobile Ads (AdMob) com.google.android.gms.ads.AdSize: a banner's size in dp.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    public static final int FULL_WIDTH = -1;
    public static final int AUTO_HEIGHT = -2;
    public static final AdSize BANNER = new AdSize(320, 50, "320x50_mb");
    public static final AdSize FULL_BANNER = new AdSize(468, 60, "468x60_as");
    public static final AdSize LARGE_BANNER = new AdSize(320, 100, "320x100_as");
    public static final AdSize LEADERBOARD = new AdSize(728, 90, "728x90_as");
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250, "300x250_as");
    public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, AUTO_HEIGHT, "smart_banner");

    private final int width;
    private final int height;
    private final String name;

    public AdSize(int width, int height) {
        this(width, height, (width == FULL_WIDTH ? "FULL" : String.valueOf(width)) + "x"
                + (height == AUTO_HEIGHT ? "AUTO" : String.valueOf(height)) + "_as");
    }

    private AdSize(int width, int height, String name) {
        this.width = width;
        this.height = height;
        this.name = name;
    }

    /** The size a layout's adSize attribute names (BANNER, LARGE_BANNER, ..., or "WIDTHxHEIGHT"); null if none fits. */
    static AdSize fromName(String value) {
        if (value == null) return null;
        switch (value.trim()) {
            case "BANNER": return BANNER;
            case "FULL_BANNER": return FULL_BANNER;
            case "LARGE_BANNER": return LARGE_BANNER;
            case "LEADERBOARD": return LEADERBOARD;
            case "MEDIUM_RECTANGLE": return MEDIUM_RECTANGLE;
            case "SMART_BANNER": return SMART_BANNER;
            default:
                String[] parts = value.trim().split("x");
                try {
                    return parts.length == 2 ? new AdSize(Integer.parseInt(parts[0]), Integer.parseInt(parts[1])) : null;
                } catch (NumberFormatException e) {
                    return null;
                }
        }
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    public int getWidthInPixels(Context context) {
        if (width == FULL_WIDTH) return context.getResources().getDisplayMetrics().widthPixels;
        return Math.round(width * context.getResources().getDisplayMetrics().density);
    }

    public int getHeightInPixels(Context context) {
        int dp = height == AUTO_HEIGHT ? 50 : height;
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AdSize && ((AdSize) other).width == width && ((AdSize) other).height == height;
    }

    @Override
    public int hashCode() { return 31 * width + height; }

    @Override
    public String toString() { return name; }
}
