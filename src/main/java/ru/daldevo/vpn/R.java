package ru.daldevo.vpn;

public final class R {

    public static final class drawable {
        public static final int gans_logo = 0x7f010000;
        public static final int ic_apps = 0x7f010001;
        public static final int ic_bag = 0x7f010002;
        public static final int ic_chat = 0x7f010003;
        public static final int ic_crown = 0x7f010004;
        public static final int ic_news = 0x7f010005;
        public static final int ic_shield = 0x7f010006;
        public static final int ic_user = 0x7f010007;
        public static final int nerlo_earth_poster = 0x7f010008;
        public static final int nerlo_n = 0x7f010009;
    }

    public static final class raw {
        public static final int chat_deleted = 0x7f020000;
        public static final int chat_incoming = 0x7f020001;
        public static final int chat_message = 0x7f020002;
        public static final int chat_outgoing = 0x7f020003;
        public static final int chat_sent = 0x7f020004;
        public static final int nerlo_earth_backdrop = 0x7f020005;
    }

    public static final class style {
        public static final int AppTheme = 0x7f030000;
    }

    public static final class xml {
        public static final int network_security_config = 0x7f040000;
    }

}
