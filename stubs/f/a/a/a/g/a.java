// Stand-in for Play services' OnFailureListener (shrunk name f.a.a.a.g.a).
package f.a.a.a.g;

public interface a {
    void b(Exception e);
}
