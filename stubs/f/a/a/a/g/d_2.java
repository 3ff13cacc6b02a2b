// Stand-in for Play services' Task (shrunk name f.a.a.a.g.d_2): a finished outcome, a result or a failure;
// c(listener) gets the result, a(listener) the failure, each called at once when it applies.
package f.a.a.a.g;

public final class d_2<T> {
    private final T result;
    private final Exception failure;

    private d_2(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public static <T> d_2<T> succeeded(T result) {
        return new d_2<>(result, null);
    }

    public static <T> d_2<T> failed(Exception failure) {
        return new d_2<>(null, failure);
    }

    public d_2<T> c(b<? super T> listener) {
        if (failure == null) listener.a(result);
        return this;
    }

    public d_2<T> a(a listener) {
        if (failure != null) listener.b(failure);
        return this;
    }
}
