package com.symebex.voice;

public final class R {
    private R() {}
}
