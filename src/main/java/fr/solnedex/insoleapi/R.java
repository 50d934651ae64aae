package fr.solnedex.insoleapi;

public final class R {
    private R() {}
}
