package com.soltafen.mediation;

public final class R {
    private R() {
    }
}
