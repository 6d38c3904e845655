/*
 * Chooses how a loaded Drawable appears: loads served from the memory cache appear at once, and
 * every other load fades in through a CrossFadeTransition. That transition is built on first need
 * and then reused for all later loads, since duration and crossFade are final.
 */
package app.transition;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.DataSource;

public class CrossFadeFactory implements TransitionFactory<Drawable> {
    public CrossFadeTransition transition;
    public final boolean crossFade;
    public final int duration;

    public CrossFadeFactory(int duration, boolean crossFade) {
        this.duration = duration;
        this.crossFade = crossFade;
    }

    @Override
    public Transition<Drawable> build(DataSource dataSource, boolean isFirstResource) {
        // isFirstResource is not consulted, so only the data source decides.
        if (dataSource == DataSource.MEMORY_CACHE) {
            return NoTransition.noTransition();
        }
        return createTransition();
    }

    public final Transition<Drawable> createTransition() {
        if (this.transition == null) {
            this.transition = new CrossFadeTransition(this.duration, this.crossFade);
        }
        return this.transition;
    }

    public static class Builder {
        /**
         * This stays false unless it is set before build is called.
         */
        public boolean crossFade;
        public final int duration;

        public Builder(int duration) {
            this.duration = duration;
        }

        public CrossFadeFactory build() {
            return new CrossFadeFactory(this.duration, this.crossFade);
        }
    }
}
