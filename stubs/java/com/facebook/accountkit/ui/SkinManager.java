// Stand-in for the Account Kit SkinManager: holds the look asked for; nothing is drawn.
package com.facebook.accountkit.ui;

public class SkinManager {

    public enum Skin { CONTEMPORARY }

    public enum Tint { BLACK }

    public SkinManager(Skin skin, int primaryColor, int backgroundImage, Tint tint, double tintIntensity) {
    }
}
