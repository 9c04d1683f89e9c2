package com.tapfortap;

public final class R {

}
