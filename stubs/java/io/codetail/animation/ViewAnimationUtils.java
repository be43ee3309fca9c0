// Stand-in for CircularReveal's ViewAnimationUtils: hands on to android.view.ViewAnimationUtils.
package io.codetail.animation;

import android.animation.Animator;
import android.view.View;

public class ViewAnimationUtils {

    public static Animator createCircularReveal(View view, int centerX, int centerY, float startRadius, float endRadius) {
        // This needs API 21, unlike the library, which also animates on older Android.
        return android.view.ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius);
    }
}
