/*
 * Plays slide animations on views and reports their start and end to optional callbacks. The
 * constructor loads six animations from resources once. Each slide method then installs a new
 * AnimationListener on its animation and starts it on the given view. An Animation holds only one
 * listener, so if the same method is called again before the first run ends, only the callbacks
 * from the latest call remain attached.
 */
package com.privovel.cricketchallenge.utilities;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.privovel.cricketchallenge.R;

public class AnimationUtil {

    private static final String TAG = AnimationUtil.class.getSimpleName();

    /**
     * Each field is loaded once in the constructor and reused by every call to the matching slide
     * method.
     */
    private Animation animSlideInDown;
    private Animation animSlideOutUp;
    private Animation animSlideInLeft;
    private Animation animSlideOutLeft;
    private Animation animSlideInRight;
    private Animation animSlideOutRight;


    /**
     * The animations load eagerly, so a missing animation resource fails when the object is built
     * rather than at the first slide.
     */
    public AnimationUtil(Context context) {

        animSlideInDown = AnimationUtils.loadAnimation(context, R.anim.slide_in_down);
        animSlideOutUp = AnimationUtils.loadAnimation(context, R.anim.slide_out_up);

        animSlideInLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_from_left);
        animSlideOutLeft = AnimationUtils.loadAnimation(context, R.anim.slide_out_to_left);

        animSlideInRight = AnimationUtils.loadAnimation(context, R.anim.slide_in_from_right);
        animSlideOutRight = AnimationUtils.loadAnimation(context, R.anim.slide_out_to_right);
    }


    /**
     * Either listener may be null; each one is checked only when its event fires. The listener is
     * attached before startAnimation so the start event is not missed.
     */
    public void slideInDown(View view, final AnimationStartListener startListener,
            final AnimationEndListener endListener) {

        animSlideInDown.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                if (startListener != null) {
                    startListener.onAnimationStart();
                }
            }

            // Repeats are not passed on to callers.
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (endListener != null) {
                    endListener.onAnimationEnd();
                }
            }
        });

        // The view starts the shared animation object, so its listener is the one installed just
        // above.
        view.startAnimation(animSlideInDown);
    }


    /**
     * Mirrors slideInDown with the slide-out-up animation. The end callback is where the caller
     * learns the view has finished moving out.
     */
    public void slideOutUp(View view, final AnimationStartListener startListener,
            final AnimationEndListener endListener) {

        animSlideOutUp.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                if (startListener != null) {
                    startListener.onAnimationStart();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (endListener != null) {
                    endListener.onAnimationEnd();
                }
            }
        });

        view.startAnimation(animSlideOutUp);
    }


    /**
     * Same listener handling as slideInDown, using the slide-in-from-left animation.
     */
    public void slideInLeft(View view, final AnimationStartListener startListener,
            final AnimationEndListener endListener) {

        animSlideInLeft.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                if (startListener != null) {
                    startListener.onAnimationStart();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (endListener != null) {
                    endListener.onAnimationEnd();
                }
            }
        });

        view.startAnimation(animSlideInLeft);
    }


    /**
     * Same listener handling, using the slide-out-to-left animation.
     */
    public void slideOutLeft(View view, final AnimationStartListener startListener,
            final AnimationEndListener endListener) {

        animSlideOutLeft.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                if (startListener != null) {
                    startListener.onAnimationStart();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (endListener != null) {
                    endListener.onAnimationEnd();
                }
            }
        });

        view.startAnimation(animSlideOutLeft);
    }


    /**
     * Same listener handling, using the slide-in-from-right animation.
     */
    public void slideInRight(View view, final AnimationStartListener startListener,
            final AnimationEndListener endListener) {

        animSlideInRight.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                if (startListener != null) {
                    startListener.onAnimationStart();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (endListener != null) {
                    endListener.onAnimationEnd();
                }
            }
        });

        view.startAnimation(animSlideInRight);
    }


    /**
     * Same listener handling, using the slide-out-to-right animation.
     */
    public void slideOutRight(View view, final AnimationStartListener startListener,
            final AnimationEndListener endListener) {

        animSlideOutRight.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                if (startListener != null) {
                    startListener.onAnimationStart();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (endListener != null) {
                    endListener.onAnimationEnd();
                }
            }
        });

        view.startAnimation(animSlideOutRight);
    }


    /**
     * Start and end callbacks are separate interfaces, so a caller can pass just one and null for
     * the other.
     */
    public interface AnimationStartListener {
        public void onAnimationStart();
    }


    public interface AnimationEndListener {
        public void onAnimationEnd();
    }
}
