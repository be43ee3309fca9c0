/*
 * Implements all four AnimatorListener callbacks as no-ops, so a subclass may override any subset
 * and the events it leaves alone are ignored.
 */
package com.gallevan.listeners;

import android.animation.Animator;

/**
 * Animator listener with empty bodies, so callers override only the events they need.
 */
public class CustomAnimatorListener implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
