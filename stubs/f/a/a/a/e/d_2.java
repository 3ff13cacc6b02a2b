// Stand-in for Play services' SafetyNetApi.AttestationResponse (shrunk name f.a.a.a.e.d_2): c() the JWS.
package f.a.a.a.e;

public final class d_2 {
    private final String jws;

    d_2(String jws) {
        this.jws = jws;
    }

    public String c() {
        return jws;
    }
}
