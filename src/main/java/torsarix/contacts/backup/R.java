package torsarix.contacts.backup;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034145;
        public static int color_primary = 2131034160;
        public static int list_divider = 2131034220;
        public static int purple_200 = 2131034885;
        public static int purple_500 = 2131034886;
        public static int purple_700 = 2131034887;
        public static int teal_200 = 2131034900;
        public static int teal_700 = 2131034901;
        public static int white = 2131034904;

        private color() {}
    }

    public static final class drawable {
        public static int bg_colour_rounded_1 = 2131165305;
        public static int bg_colour_rounded_2 = 2131165306;
        public static int bg_colour_rounded_3 = 2131165307;
        public static int bg_colour_rounded_list_1 = 2131165308;
        public static int bg_colour_rounded_list_2 = 2131165309;
        public static int bg_colour_rounded_list_3 = 2131165310;
        public static int boxbackwhite = 2131165311;

        private drawable() {}
    }

    public static final class id {
        public static int action_add_contact = 2131230768;
        public static int action_call_logs = 2131230776;
        public static int action_help = 2131230780;
        public static int action_logout = 2131230782;
        public static int action_new_call = 2131230788;
        public static int b1 = 2131230808;
        public static int b2 = 2131230809;
        public static int b3 = 2131230810;
        public static int clearEt = 2131230831;
        public static int dumTv = 2131230876;
        public static int et1 = 2131230890;
        public static int et2 = 2131230891;
        public static int list = 2131230948;
        public static int list_inc = 2131230950;
        public static int list_mis = 2131230952;
        public static int list_out = 2131230953;
        public static int listview_background_shape = 2131230954;
        public static int pager = 2131231047;
        public static int parLay2 = 2131231048;
        public static int progressBar1 = 2131231063;
        public static int rel1 = 2131231069;
        public static int search = 2131231088;
        public static int searchEt = 2131231089;
        public static int superLay = 2131231136;
        public static int tab_layout = 2131231138;
        public static int tileLay = 2131231168;
        public static int title = 2131231170;
        public static int tv1 = 2131231188;
        public static int tv1_inc = 2131231189;
        public static int tv1_mis = 2131231190;
        public static int tv1_out = 2131231191;
        public static int tv2 = 2131231192;
        public static int tv2_inc = 2131231193;
        public static int tv2_out = 2131231194;
        public static int tv3_inc = 2131231195;
        public static int tv3_mis = 2131231196;
        public static int tv3_out = 2131231197;
        public static int tvPP = 2131231198;

        private id() {}
    }

    public static final class layout {
        public static int activity_help = 2131427356;
        public static int activity_main = 2131427357;
        public static int call_logs = 2131427358;
        public static int custom_action_bar_layout = 2131427359;
        public static int custom_alert = 2131427360;
        public static int custom_alert_edittext1 = 2131427361;
        public static int custom_alert_edittext2 = 2131427362;
        public static int fragment_incoming_call = 2131427379;
        public static int fragment_missing_call = 2131427380;
        public static int fragment_outgoing_call = 2131427381;
        public static int list_item = 2131427384;
        public static int list_logs_inc = 2131427385;
        public static int list_logs_mis = 2131427386;
        public static int list_logs_out = 2131427387;
        public static int login = 2131427388;
        public static int progressdialog = 2131427446;

        private layout() {}
    }

    public static final class menu {
        public static int main = 2131558400;

        private menu() {}
    }

    public static final class mipmap {
        public static int clearetimg = 2131623936;
        public static int ic_launcher = 2131623937;
        public static int searchimg = 2131623938;

        private mipmap() {}
    }

    public static final class string {
        public static int add_contact = 2131755035;
        public static int app_name = 2131755037;
        public static int call_logs = 2131755045;
        public static int call_new = 2131755046;
        public static int help = 2131755081;
        public static int help_data = 2131755082;
        public static int logout = 2131755086;
        public static int privacy_policy = 2131755192;

        private string() {}
    }

    public static final class style {
        public static int AlertDialogCustom = 2131820546;
        public static int Theme_MyApp = 2131821180;
        public static int Theme_MyApp_SplashScreen = 2131821181;

        private style() {}
    }
}
