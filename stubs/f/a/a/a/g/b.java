// Stand-in for Play services' OnSuccessListener (shrunk name f.a.a.a.g.b).
package f.a.a.a.g;

public interface b<T> {
    void a(T result);
}
