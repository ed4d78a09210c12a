package tr.valvavan.payments;

public final class R {
    private R() {
    }
}
