/* Stand-in for Kotlin's generator sequence, only as far as SourceIterator needs it. */
package unnamed;

public final class LazyIterable {
    /** Holds the function that makes each item after the first. */
    public static final class Holder {
        public final Object function;

        public Holder(ItemFactory function) {
            this.function = function;
        }
    }

    public final ItemFactory initial;
    public final Holder holder;

    public LazyIterable(ItemFactory initial, ItemFactory next) {
        this.initial = initial;
        this.holder = new Holder(next);
    }
}
