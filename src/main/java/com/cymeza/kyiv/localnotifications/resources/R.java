package com.cymeza.kyiv.localnotifications.resources;

public final class R {
    public static final class drawable {
        public static final int daily_bonus = 2130837635;
        public static final int lives_restored = 2130837638;
        public static final int promo = 2130837658;
        public static final int retention = 2130837659;
        public static final int sea_icon = 2130837660;
    }

    public static final class id {
        public static final int backgroud = 2131493004;
        public static final int layout = 2131493003;
        public static final int notification_description = 2131493007;
        public static final int notification_icon = 2131493005;
        public static final int notification_title = 2131493006;
    }

    public static final class layout {
        public static final int daily_bonus = 2130903072;
        public static final int lives_restored = 2130903073;
        public static final int promo = 2130903097;
        public static final int retention = 2130903098;
    }

    public static final class raw {
        public static final int local_notification = 2131099648;
    }

    public static final class xml {
        public static final int network_security_config = 2131034112;
    }
}
