package tr.valvavan.posbridge;

public final class R {
    private R() {
    }
}
