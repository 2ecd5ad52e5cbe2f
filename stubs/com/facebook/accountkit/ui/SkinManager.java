// Stand-in for Facebook Account Kit SkinManager (the look of the Account Kit screen): keeps the
// skin values; the plain stand-in screen does not draw them.
package com.facebook.accountkit.ui;

public class SkinManager implements UIManager {
    private final Skin skin;
    private final int primaryColor;
    private final int backgroundImage;
    private final Tint tint;
    private final double tintIntensity;

    public SkinManager(Skin skin, int primaryColor, int backgroundImage, Tint tint, double tintIntensity) {
        this.skin = skin;
        this.primaryColor = primaryColor;
        this.backgroundImage = backgroundImage;
        this.tint = tint;
        this.tintIntensity = tintIntensity;
    }

    public enum Skin {
        CLASSIC,
        CONTEMPORARY,
        TRANSLUCENT
    }

    public enum Tint {
        WHITE,
        BLACK
    }
}
