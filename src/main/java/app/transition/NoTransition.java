/*
 * Provides one shared transition that leaves the view untouched, and one shared factory that
 * returns it whatever the data source.
 */
package app.transition;

import com.bumptech.glide.load.DataSource;

public class NoTransition<R> implements Transition<R> {
    public static final NoTransition<?> NO_TRANSITION = new NoTransition<>();
    public static final TransitionFactory<?> NO_TRANSITION_FACTORY = new NoTransitionFactory<>();

    @Override
    public boolean transition(Object resource, Transition.ViewAdapter viewAdapter) {
        // Returns false and makes no call on viewAdapter.
        return false;
    }

    public static <R> Transition<R> noTransition() {
        // One instance serves every type parameter because it never touches the resource.
        return (Transition<R>) NO_TRANSITION;
    }

    public static <R> TransitionFactory<R> noTransitionFactory() {
        return (TransitionFactory<R>) NO_TRANSITION_FACTORY;
    }

    public static class NoTransitionFactory<R> implements TransitionFactory<R> {
        @Override
        public Transition<R> build(DataSource dataSource, boolean isFirstResource) {
            return (Transition<R>) NoTransition.NO_TRANSITION;
        }
    }
}
