package com.renrinix.libmp4;

public final class R {
}
