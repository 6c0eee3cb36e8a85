package androidx.recyclerview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int fastScrollEnabled = 2131296697;
        public static int fastScrollHorizontalThumbDrawable = 2131296698;
        public static int fastScrollHorizontalTrackDrawable = 2131296699;
        public static int fastScrollVerticalThumbDrawable = 2131296700;
        public static int fastScrollVerticalTrackDrawable = 2131296701;
        public static int layoutManager = 2131296844;
        public static int recyclerViewStyle = 2131297116;
        public static int reverseLayout = 2131297122;
        public static int spanCount = 2131297175;
        public static int stackFromEnd = 2131297181;

        private attr() {
        }
    }

    public static final class dimen {
        public static int fastscroll_default_thickness = 2131427472;
        public static int fastscroll_margin = 2131427473;
        public static int fastscroll_minimum_range = 2131427474;
        public static int item_touch_helper_max_drag_scroll_per_frame = 2131427482;
        public static int item_touch_helper_swipe_escape_max_velocity = 2131427483;
        public static int item_touch_helper_swipe_escape_velocity = 2131427484;

        private dimen() {
        }
    }

    public static final class id {
        public static int item_touch_helper_previous_elevation = 2131493087;

        private id() {
        }
    }

    public static final class styleable {
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;
        public static int[] RecyclerView = {16842948, 16842987, 16842993, 2131296697, 2131296698, 2131296699, 2131296700, 2131296701, 2131296844, 2131297122, 2131297175, 2131297181};

        private styleable() {
        }
    }
}
