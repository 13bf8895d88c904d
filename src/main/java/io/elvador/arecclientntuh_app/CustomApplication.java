package io.elvador.arecclientntuh_app;

import e.a.d.a.l;

public final class CustomApplication extends e.a.c.a_2 implements l.c_2 {
  @Override
  public void onCreate() {
    super.onCreate();
  }
}
