package bo.com.rtpbolivia.app;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 2131099681;
        public static int ic_launcher_background = 2131099751;
        public static int white = 2131100400;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int facebook_badge_bg = 2131230936;
        public static int ic_fullscreen = 2131230946;
        public static int ic_gear = 2131230947;
        public static int ic_launcher_background = 2131230949;
        public static int ic_launcher_foreground = 2131230950;
        public static int logo_doble = 2131230959;
        public static int logo_metropolitana = 2131230960;
        public static int logo_rtp = 2131230961;
        public static int radio_card_bg = 2131231034;
        public static int status_badge_bg = 2131231035;
    }

    public static final class id {
        private id() {
        }

        public static int btnCalidadPlayer = 2131361890;
        public static int btnDoble = 2131361891;
        public static int btnMetro = 2131361892;
        public static int btnSalirPantallaCompleta = 2131361893;
        public static int cardDoble = 2131361898;
        public static int cardMetro = 2131361899;
        public static int exo_media_route_button_placeholder = 2131361999;
        public static int exo_top_controls = 2131362026;
        public static int fullscreenPlayer = 2131362050;
        public static int fullscreenRoot = 2131362051;
        public static int headerRTP = 2131362062;
        public static int imageCarousel = 2131362075;
        public static int imgDoble = 2131362076;
        public static int imgMetro = 2131362077;
        public static int indicadorDoble = 2131362081;
        public static int indicadorMetro = 2131362082;
        public static int main = 2131362102;
        public static int radioStatus = 2131362220;
        public static int socialFacebook = 2131362268;
        public static int socialInstagram = 2131362269;
        public static int socialTikTok = 2131362270;
        public static int socialX = 2131362271;
        public static int socialYouTube = 2131362272;
        public static int tituloDoble = 2131362334;
        public static int tituloMetro = 2131362335;
        public static int tvContainer = 2131362348;
        public static int tvPlayer = 2131362349;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_fullscreen = 2131558428;
        public static int activity_main = 2131558429;
        public static int custom_player_controls = 2131558431;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131820572;
    }

    public static final class style {
        private style() {
        }

        public static int Base_Theme_RTPBolivia = 2131886200;
        public static int Theme_RTPBolivia = 2131886738;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
    }
}
