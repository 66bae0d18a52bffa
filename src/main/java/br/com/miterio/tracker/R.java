package br.com.miterio.tracker;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static int tokenInput = 0x7f050064;
        public static int consentCheck = 0x7f050031;
        public static int pairButton = 0x7f050048;
        public static int statusText = 0x7f05004f;
        public static int startButton = 0x7f05004e;
        public static int stopButton = 0x7f050050;
        public static int deviceName = 0x7f050033;
        public static int messageText = 0x7f050042;
        public static int pinInput = 0x7f05004a;
        public static int trackingCard = 0x7f050065;
        public static int pairingCard = 0x7f050049;
        public static int inviteDetails = 0x7f05003c;
        public static int lastUpdateText = 0x7f05003e;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f070000;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f090003;
        public static int app_subtitle = 0x7f090004;
        public static int pair_title = 0x7f09002f;
        public static int pair_hint = 0x7f09002e;
        public static int pair_explanation = 0x7f09002d;
        public static int pair_action = 0x7f09002c;
        public static int consent_text = 0x7f09001e;
        public static int paired_title = 0x7f090030;
        public static int device_details = 0x7f090020;
        public static int status_active = 0x7f090032;
        public static int status_paused = 0x7f090034;
        public static int start_action = 0x7f090031;
        public static int stop_action = 0x7f090035;
        public static int last_update = 0x7f090026;
        public static int no_update = 0x7f090027;
        public static int waiting_update = 0x7f090036;
        public static int invite_details = 0x7f090025;
        public static int interval_explanation = 0x7f090024;
        public static int notification_title = 0x7f09002b;
        public static int notification_text = 0x7f09002a;
        public static int notification_description = 0x7f090029;
        public static int notification_channel = 0x7f090028;
    }

    public static final class style {
        private style() {
        }
        public static int Theme_Guardian = 0x7f0a0005;
    }

    public static final class xml {
        private xml() { }
        public static int data_extraction_rules = 0x7f0c0000;
    }

    public static final class drawable {
        private drawable() {}
        public static int button_primary = 0x7f030001;
        public static int button_danger = 0x7f030000;
        public static int card_background = 0x7f030002;
        public static int ic_guardian = 0x7f03001e;
    }

    public static final class color {
        private color() {}
        public static int guardian_blue = 0x7f020013;
        public static int guardian_green = 0x7f020015;
        public static int guardian_card = 0x7f020014;
        public static int guardian_muted = 0x7f020016;
        public static int guardian_navy = 0x7f020017;
        public static int guardian_red = 0x7f020018;
        public static int guardian_text = 0x7f020019;
    }
}
