package unnamed;

/** Marks the parent of a page item; MenuItem2 only tests whether it has one. */
public final class Container {
}
