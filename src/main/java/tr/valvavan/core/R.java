package tr.valvavan.core;

public final class R {
    private R() {
    }
}
