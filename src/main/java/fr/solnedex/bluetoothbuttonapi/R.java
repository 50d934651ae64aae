package fr.solnedex.bluetoothbuttonapi;

public final class R {
    private R() {}
    public static final class id {
        public static final int bluetoothbuttonapi_progress_bar = 2131230761;
        public static final int bluetoothbuttonapi_start_scan_button = 2131230762;
        private id() {}
    }

    public static final class layout {
        public static final int fragment_bluetooth_button = 2131427382;
        private layout() {}
    }
}
