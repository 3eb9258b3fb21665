package app.telmeno.pos;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Đăng ký plugin in-máy-in LOCAL trước khi bridge khởi tạo.
    registerPlugin(UsbEscPos.class);   // máy in USB
    registerPlugin(LanEscPos.class);   // máy in LAN/Wi‑Fi qua TCP
    // Plugins must be registered before super.onCreate builds the bridge.
    super.onCreate(savedInstanceState);
  }
}
