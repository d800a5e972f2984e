package com.lanlanix.devicelib;

public final class R {
  private R() {
  }
}
