package com.tordetix.android.galvafen;

public final class R {
}
