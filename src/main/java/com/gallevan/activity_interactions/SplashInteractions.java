/*
 * Animates the splash logo, then sends the LoadingActivity to MainActivity. The constructor stores
 * the screen density in a static field that setLogoScale and the resize step read. animateLogo
 * hides the brand text, slides the logo image to the vertical centre of its card over 400 ms, and
 * then starts resizePinAnimation. That step bounces the image's first child to a height of 55 dp.
 * When it ends, the activity moves to MainActivity with "libre", so the context passed in must be
 * a LoadingActivity.
 */
package com.gallevan.activity_interactions;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gallevan.activities.LoadingActivity;
import com.gallevan.activities.MainActivity;
import com.gallevan.listeners.CustomAnimatorListener;

public class SplashInteractions {

    /**
     * Static, so each new instance overwrites the density for all instances.
     */
    private static float SCALE;
    private LoadingActivity loadingActivity;

    public SplashInteractions(Context context){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        SCALE = metrics.density;

        if(context instanceof LoadingActivity){
            this.loadingActivity = (LoadingActivity)context;
        }
    }
    public void setLogoScale(View mBrandLogo){
        // Only an exact density of 0.75 gets 0.4 on both axes. Densities from 1 up to but not
        // including 1.5 get 0.65 on X only, and others such as 2.0 stay unchanged.
        if(SCALE == 0.75f){
            mBrandLogo.setScaleX(0.4f);
            mBrandLogo.setScaleY(0.4f);
        }else if(SCALE >= 1f && SCALE < 1.5f){
            mBrandLogo.setScaleX(0.65f);
            // removeRule needs API 17. Older devices instead move the logo to x = 100 px, and the
            // API 17 path requires the logo's parent to be a RelativeLayout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mBrandLogo.getLayoutParams();
                layoutParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
                // The 80 is in pixels, not dp, so its visible size depends on the screen density.
                layoutParams.topMargin = 80;

                mBrandLogo.setLayoutParams(layoutParams);
            }else {
                mBrandLogo.setX(100f);
            }
        }
    }

    public void animateLogo(final View mBrandLogoText, final View logoCard, final LinearLayout logoImage){
        //ocultar el txt de la marca
        mBrandLogoText.setAlpha(0f);

        //Parametrizar centro del logo
        int topMargin = logoCard.getMeasuredHeight() / 2 - logoImage.getHeight() / 2;

        //Animación para mover logo al centro
        ValueAnimator positionAnimator = ValueAnimator.ofFloat(logoImage.getY(), topMargin);
        positionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (Float)animation.getAnimatedValue();
                logoImage.setY(animatedValue);
            }
        });

        positionAnimator.setDuration(400);
        positionAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        positionAnimator.start();

        //Evento finalización de la animación
        positionAnimator.addListener(new CustomAnimatorListener(){
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                resizePinAnimation(mBrandLogoText, logoImage);
            }
        });

    }

    /**
     * Animates the height of logoImage's first child.
     */
    private void resizePinAnimation(final View mBrandLogoText, final LinearLayout logoImage){

        // Converts 55 dp to pixels, rounded; at density 2.0 this gives (int)(110 + 0.5) = 110.
        int maxHeight = (int) (55f*SCALE + 0.5f);

        mBrandLogoText.setAlpha(0f);

        // Animates from the child's current height to maxHeight, so logoImage must have at least
        // one child.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(logoImage.getChildAt(0).getHeight(), maxHeight);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (int)animation.getAnimatedValue();
                // Writing the height alone does not redraw the child, so requestLayout is needed
                // on every frame.
                logoImage.getChildAt(0).getLayoutParams().height = animatedValue;
                logoImage.getChildAt(0).requestLayout();
            }
        });

        valueAnimator.setDuration(50);
        valueAnimator.setInterpolator(new BounceInterpolator());
        valueAnimator.start();

        //Evento final de la animación (redirección)
        valueAnimator.addListener(new CustomAnimatorListener(){
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // loadingActivity is null unless the constructor received a LoadingActivity, and
                // then this call fails.
                loadingActivity.goToScreen(MainActivity.class, "libre");
            }
        });
    }
}
