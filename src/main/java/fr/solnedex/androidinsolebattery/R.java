package fr.solnedex.androidinsolebattery;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static final int ic_battery_20_black_24dp = 0x7f070087;
        public static final int ic_battery_30_black_24dp = 0x7f070088;
        public static final int ic_battery_50_black_24dp = 0x7f070089;
        public static final int ic_battery_60_black_24dp = 0x7f07008a;
        public static final int ic_battery_80_black_24dp = 0x7f07008b;
        public static final int ic_battery_90_black_24dp = 0x7f07008c;
        public static final int ic_battery_alert_black_24dp = 0x7f07008d;
        public static final int ic_battery_full_black_24dp = 0x7f07008e;
        public static final int ic_battery_unknown_black_24dp = 0x7f07008f;

        private drawable() {}
    }

    public static final class string {
        public static final int insolebatteryapi_description_battery_status = 0x7f0f00c3;

        private string() {}
    }

    public static final class id {
        public static final int insolebatteryapi_battery = 0x7f0800a5;

        private id() {}
    }

    public static final class color {
        public static final int battery_color = 0x7f05001e;

        private color() {}
    }

    public static final class layout {
        public static final int fragment_battery = 0x7f0b0035;

        private layout() {}
    }

}
