package fr.solnedex.androidproductdios;

public final class R {
    private R()
    {
    }
}
