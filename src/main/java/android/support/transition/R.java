package android.support.transition;

public final class R {
    public static final class id {
        public static final int action_container = 2131296270;
        public static final int action_divider = 2131296272;
        public static final int action_image = 2131296273;
        public static final int action_text = 2131296279;
        public static final int actions = 2131296280;
        public static final int async = 2131296293;
        public static final int blocking = 2131296300;
        public static final int chronometer = 2131296310;
        public static final int forever = 2131296347;
        public static final int ghost_view = 2131296348;
        public static final int icon = 2131296351;
        public static final int icon_group = 2131296352;
        public static final int info = 2131296357;
        public static final int italic = 2131296359;
        public static final int line1 = 2131296367;
        public static final int line3 = 2131296368;
        public static final int normal = 2131296382;
        public static final int notification_background = 2131296383;
        public static final int notification_main_column = 2131296384;
        public static final int notification_main_column_container = 2131296385;
        public static final int parent_matrix = 2131296393;
        public static final int right_icon = 2131296406;
        public static final int right_side = 2131296407;
        public static final int save_image_matrix = 2131296408;
        public static final int save_non_transition_alpha = 2131296409;
        public static final int save_scale_type = 2131296410;
        public static final int tag_transition_group = 2131296458;
        public static final int text = 2131296459;
        public static final int text2 = 2131296460;
        public static final int time = 2131296470;
        public static final int title = 2131296471;
        public static final int transition_current_scene = 2131296479;
        public static final int transition_layout_save = 2131296480;
        public static final int transition_position = 2131296481;
        public static final int transition_scene_layoutid_cache = 2131296482;
        public static final int transition_transform = 2131296483;
    }
}
