package com.renrinix.vipera;

public final class R {
}
