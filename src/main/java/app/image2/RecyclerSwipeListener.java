/*
 * Runs a three-state touch machine on a RecyclerView. onTouch routes move events, and up or cancel
 * events, to the current state. Idle hands over to drag once a horizontal move can no longer
 * scroll the list, drag moves to settle on release, and settle returns to idle when its animation
 * ends. The drag anchor, the latest move sample and the settle snapshot live in static fields of
 * nested classes, so every instance of this listener shares them.
 */
package app.image2;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.util.Property;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.core.view.r0_2;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Iterator;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lets a RecyclerView be dragged horizontally past its scroll ends and animates it back when released.
 */
public final class RecyclerSwipeListener implements View.OnTouchListener {

    @NotNull
    public final RecyclerView recyclerView;

    @Nullable
    public SwipeCallback listener;

    /**
     * Damped horizontal speed of the last drag step, in pixels per millisecond; the settle state
     * reads it to choose between a fling and a plain return.
     */
    public float velocity;

    /**
     * Raw screen x of the first move of the current drag. It is passed to the callback on release
     * and cleared then, or when the drag snaps back to its start.
     */
    @Nullable
    public Float pendingRawX;

    /**
     * Called with every incoming event, null included, before any state sees it.
     */
    @Nullable
    public Function1<? super MotionEvent, Unit> touchObserver;

    @NotNull
    public SwipeState state;

    @NotNull
    public RecyclerSwipeListener.IdleState idleState;
    @NotNull
    public RecyclerSwipeListener.DragState dragState;
    @NotNull
    public RecyclerSwipeListener.SettleState settleState;

    public RecyclerSwipeListener(@NotNull RecyclerView recyclerView) {
        super();
        this.recyclerView = recyclerView;
        this.idleState = new IdleState();
        this.dragState = new DragState(3F, 1F);
        this.settleState = new SettleState(-2F);
        this.state = this.idleState;
        // Registering here makes the listener active as soon as it is built.
        this.attach();
    }

    @Override
    public boolean onTouch(@Nullable View view, @Nullable MotionEvent event) {
        if (touchObserver != null) {
            touchObserver.invoke(event);
        }

        // A null event gives a null action and ends in return false.
        Integer action = event == null ? null : event.getAction();
        if (action == null || action != MotionEvent.ACTION_MOVE) {
            // Up and cancel both end a drag through onTouchUp; down and all other actions are not
            // consumed.
            if ((action == null || action != MotionEvent.ACTION_CANCEL)
                    && (action == null || action != MotionEvent.ACTION_UP)) {
                return false;
            } else {
                return state.onTouchUp(event);
            }
        } else {
            return state.onTouchMove(event);
        }
    }

    public final void attach() {
        this.recyclerView.setOnTouchListener(this);
        // The overscroll effect is turned off, since the translation drag takes its place.
        this.recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    public final void setSwipeCallback(@Nullable RecyclerSwipeListener.SwipeCallback listener) {
        this.listener = listener;
    }

    public final void setState(@NotNull RecyclerSwipeListener.SwipeState newState) {
        SwipeState oldState = this.state;
        // The field is set before enter runs, so the new state is already current during enter;
        // settle's enter starts the return animation.
        this.state = newState;
        newState.enter(oldState);
    }

    public static final class PointerState {

        /**
         * Anchor of the current drag, set when idle hands over to drag: the pointer id that must
         * stay first, the translation to return to, and the drag's first direction.
         */
        public static int pointerId;

        /** Translation at the moment dragging started. */
        public static float translation;
        public static boolean rightward;
    }

    public static final class SwipeGesture {

        /**
         * Latest move sample: translation before the step, raw horizontal delta and its direction.
         */
        public static float startTranslation;
        public static float deltaX;
        public static boolean movingRight;
    }

    public static final class TranslationProperty {
        /**
         * Snapshot taken when settling starts; width scales the duration of the return.
         */
        public static float translationX;
        public static int width;

        @NotNull
        public static Property<View, Float> translationXProperty = View.TRANSLATION_X;

        @NotNull
        public static final TranslationProperty instance;

        static {
            instance = new TranslationProperty();
        }
    }

    /**
     * enter runs on every switch to a state; the two touch methods return whether the event is
     * consumed.
     */
    public interface SwipeState {
        public void enter(@NotNull SwipeState previousState);
        public boolean onTouchUp(@NotNull MotionEvent event);
        public boolean onTouchMove(@NotNull MotionEvent event);
    }

    public final class IdleState implements SwipeState {

        @Override
        public void enter(@NotNull SwipeState previousState) {

        }

        @Override
        public boolean onTouchUp(@NotNull MotionEvent event) {
            return false;
        }

        @Override
        public boolean onTouchMove(@NotNull MotionEvent event) {
            final View view = recyclerView;

            boolean raw = false;

            // Direction is judged from the newest point against the oldest historical point in
            // this batched event, so an event with no history cannot start a drag.
            if (event.getHistorySize() == 0) {
                return false;
            }

            var isVerticalDeltaY = event.getY(0) - event.getHistoricalY(0, 0);
            var isHorizontalDeltaX = event.getX(0) - event.getHistoricalX(0, 0);
            // When vertical motion is larger, the event is left to the list; equal sizes count as
            // horizontal.
            if (Math.abs(isHorizontalDeltaX) < Math.abs(isVerticalDeltaY)) {
                return raw;
            }

            // Scrolling horizontally

            SwipeGesture.startTranslation = view.getTranslationX();
            SwipeGesture.deltaX = isHorizontalDeltaX;
            if (isHorizontalDeltaX > 0) {
                SwipeGesture.movingRight = true;
            } else {
                SwipeGesture.movingRight = false;
            }

            // Start dragging only when the list can't scroll any further in the swipe direction
            if (SwipeGesture.movingRight && recyclerView.canScrollHorizontally(-1)
                    || SwipeGesture.movingRight == false && recyclerView.canScrollHorizontally(1)) {
                return raw;
            }

            // Example: a +12 px move while the list is already at its leftmost position, where
            // canScrollHorizontally(-1) is false, reaches this point and fixes the anchor at the
            // current translation.
            PointerState.pointerId = event.getPointerId(0);
            PointerState.translation = SwipeGesture.startTranslation;
            PointerState.rightward = SwipeGesture.movingRight;

            // The same event is forwarded to drag, so the list moves on the very first step.
            setState(dragState);
            raw = dragState.onTouchMove(event);

            return raw;
        }
    }

    public final class DragState implements SwipeState {

        /**
         * Divisors for the raw delta. With 3 and 1 from the constructor, a move in the drag's
         * first direction shifts the list a third of the finger's distance, while a move back
         * follows it one to one.
         */
        public final float sameDirectionDamping;
        public final float oppositeDirectionDamping;

        public DragState(float sameDirectionDamping, float oppositeDirectionDamping) {
            super();
            this.sameDirectionDamping = sameDirectionDamping;
            this.oppositeDirectionDamping = oppositeDirectionDamping;
        }

        @Override
        public void enter(@NotNull SwipeState oldState) {

        }

        @Override
        public boolean onTouchUp(@NotNull MotionEvent event) {

            // On release, the raw x of the drag's first move is reported once, if a callback is
            // set, before settling. It returns false so the event still reaches the list.
            Number rawX = pendingRawX;
            if (rawX != null) {
                final float pendingX = rawX.floatValue();
                final SwipeCallback cb = listener;
                if (cb != null) {
                    cb.onSwipe(pendingX, event);
                }
            }

            setState(settleState);
            pendingRawX = null;

            return false;
        }

        @Override
        public boolean onTouchMove(@NotNull MotionEvent event) {
            final View view = recyclerView;

            // A different first pointer ends the drag and starts the return animation.
            if (PointerState.pointerId != event.getPointerId(0)) {
                setState(settleState);
                return true;
            }

            // An event without history, or with mostly vertical motion below, is consumed without
            // moving the list.
            if (event.getHistorySize() == 0) {
                return true;
            }

            var isVerticalDeltaY = event.getY(0) - event.getHistoricalY(0, 0);
            var isHorizontalDeltaX = event.getX(0) - event.getHistoricalX(0, 0);
            if (Math.abs(isHorizontalDeltaX) < Math.abs(isVerticalDeltaY)) {
                return true;
            }

            // Scrolling horizontally

            SwipeGesture.startTranslation = view.getTranslationX();
            SwipeGesture.deltaX = isHorizontalDeltaX;
            SwipeGesture.movingRight = isHorizontalDeltaX > 0F;

            // Example: in a rightward drag, a finger move of +30 px gives delta 10, so the list
            // moves 10 px right. A following move of −6 px is the opposite direction, uses divisor
            // 1, and moves the list 6 px left.
            float delta = isHorizontalDeltaX / (SwipeGesture.movingRight == PointerState.rightward ? this.sameDirectionDamping : this.oppositeDirectionDamping);
            float newTranslation = SwipeGesture.startTranslation + delta;

            // Only the first move of the drag sets this value.
            if (pendingRawX == null) {
                pendingRawX = event.getRawX();
            }

            // Moving back across the anchor ends the drag instead of pushing past it. An example
            // is a leftward step in a rightward drag that lands at or below the start translation.
            if (PointerState.rightward && SwipeGesture.movingRight == false
                    && newTranslation <= PointerState.translation
                    || PointerState.rightward == false && SwipeGesture.movingRight
                    && newTranslation >= PointerState.translation) {

                float translation = PointerState.translation;
                // Dragged back past the start: snap to it and return to idle
                updatePosition(recyclerView, translation);
                pendingRawX = null;

                // Shifts the event so its first pointer's x equals the anchor translation, then
                // returns to idle, where later moves may start a new drag.
                event.offsetLocation(translation - event.getX(0), 0F);

                setState(idleState);

                return true;
            }

            // Proceed with swipe in current slide.

            if (view.getParent() != null) {
                // Stops ancestors from taking over the rest of this gesture.
                view.getParent().requestDisallowInterceptTouchEvent(true);
            }

            long dt = event.getEventTime() - event.getHistoricalEventTime(0);
            // A zero dt keeps the previous velocity instead of dividing by zero. Example: delta 10
            // over 16 ms gives 0.625.
            if (dt > 0L) {
                velocity = delta / dt;
            }

            updatePosition(recyclerView, newTranslation);

            return true;
        }
    }

    public final class SettleState implements SwipeState, Animator.AnimatorListener {

        /**
         * From the constructor, deceleration is −2 and the scaled value is twice that, −4; both
         * are negative, so the duration and distance below come out with the right signs.
         */
        public float deceleration;
        public float scaledDeceleration;

        public Interpolator interpolator = new DecelerateInterpolator();

        public SettleState(float relativeDeceleration) {
            super();
            this.deceleration = relativeDeceleration;
            this.scaledDeceleration = deceleration * 2;
        }

        @Override
        public void enter(@NotNull SwipeState oldState) {
            final View view = recyclerView;

            TranslationProperty.instance.translationX = view.getTranslationX();
            TranslationProperty.instance.width = view.getWidth();

            Animator settleAnimator = null;

            // Speed is 0 or in opposite direction
            if (velocity == 0F || velocity < 0F && PointerState.rightward || velocity > 0F && PointerState.rightward == false) {
                // Zero velocity, or velocity pointing back toward the anchor, goes straight to the
                // return animation from the current translation.
                settleAnimator = createSettleAnimator(TranslationProperty.instance.translationX);
            } else {
                // Fling example: velocity 8 px/ms in a rightward drag gives speed −8 and duration
                // −8 / −2 = 4 ms. The distance is −8 × 8 / −4 = 16 px further right, after which
                // the list returns from there. The distance takes the sign of the velocity.
                float initialTouchSpeed = -Math.abs(velocity);

                float dt = initialTouchSpeed / deceleration;
                if (dt < 0F) {
                    dt = 0F;
                }
                float deltaX = initialTouchSpeed * velocity / scaledDeceleration;

                /* Estimate the distance travelled while decelerating. */
                float translation = TranslationProperty.instance.translationX + deltaX;

                ObjectAnimator swipeOutAnimator = ObjectAnimator.ofFloat(view, TranslationProperty.instance.translationXProperty, translation);
                // The duration is cut to whole milliseconds.
                swipeOutAnimator.setDuration((int) dt);
                swipeOutAnimator.setInterpolator(interpolator);

                Animator settleAnimator2 = createSettleAnimator(translation);

                AnimatorSet slideAnimatorSet = new AnimatorSet();
                // The fling plays first, then the return.
                slideAnimatorSet.playSequentially(swipeOutAnimator, settleAnimator2);

                settleAnimator = slideAnimatorSet;
            }

            // The listener sits on the whole animation, so idle comes back only when the return
            // finishes.
            settleAnimator.addListener(this);
            settleAnimator.start();
        }

        @Override
        public boolean onTouchUp(@NotNull MotionEvent event) {
            // While settling, every event is consumed, so the list does not react until it is back
            // in idle.
            return true;
        }

        @Override
        public boolean onTouchMove(@NotNull MotionEvent event) {
            return true;
        }

        @Override
        public void onAnimationStart(@Nullable Animator animator) {

        }

        @Override
        public void onAnimationRepeat(@Nullable Animator animator) {

        }

        @Override
        public void onAnimationCancel(@Nullable Animator animator) {

        }

        @Override
        public void onAnimationEnd(@Nullable Animator animator) {
            setState(idleState);
        }

        public final ObjectAnimator createSettleAnimator(float initial) {
            final View view = recyclerView;

            // Duration grows with the start offset relative to the list width: 800 ms for a full
            // width, never less than 200 ms. Example: 540 of 1080 gives 400 ms; 108 gives 80,
            // raised to 200 ms. The target is always the drag anchor.
            float ratio = Math.abs(initial) / TranslationProperty.instance.width;
            int autoDuration = (int) (800 * ratio);

            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, TranslationProperty.instance.translationXProperty, PointerState.translation);
            objectAnimator.setDuration(Math.max(autoDuration, 200));
            objectAnimator.setInterpolator(interpolator);

            return objectAnimator;
        }
    }

    private static void updatePosition(RecyclerView view, float value) {
        // Each view from r0_2.a gets a fraction: its left edge plus the translation, divided by
        // the width inside the padding. Example: left 540, translation 54 and width 1080 with no
        // padding give 0.55.
        view.setTranslationX(value);
        for (Iterator<View> it = r0_2.a(view).iterator(); it.hasNext(); ) {
            View item = it.next();
            float distance = item.getLeft() + value;
            float fraction = distance / ((view.getMeasuredWidth() - view.getPaddingLeft() - view.getPaddingRight()) * 1f);
            ViewUtils.applyPositionFraction(item, fraction);
        }
    }

    public interface SwipeCallback {
        /**
         * rawX is the first drag move's raw x; event is the up or cancel that ended the drag.
         */
        public void onSwipe(float rawX, @NotNull MotionEvent event);
    }
}
