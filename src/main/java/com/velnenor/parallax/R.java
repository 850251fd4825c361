package com.velnenor.parallax;

public final class R {
    public static final class attr {
        public static final int keylineHeight = 0x7f010004;
        public static final int keylineWidth = 0x7f010003;
        public static final int parallaxBringToFront = 0x7f010009;
        public static final int parallaxReportScroll = 0x7f010005;
        public static final int parallaxScrollFactor = 0x7f010006;
        public static final int parallaxStayOnScreen = 0x7f010007;
        public static final int parallaxStayOnScreenOffset = 0x7f010008;
    }
    public static final class styleable {
        public static final int[] KeylineFrameLayout = { 0x7f010003, 0x7f010004 };
        public static final int KeylineFrameLayout_keylineHeight = 1;
        public static final int KeylineFrameLayout_keylineWidth = 0;
        public static final int[] KeylineLinearLayout = { 0x7f010003, 0x7f010004 };
        public static final int KeylineLinearLayout_keylineHeight = 1;
        public static final int KeylineLinearLayout_keylineWidth = 0;
        public static final int[] ParallaxScrollView = { 0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009 };
        public static final int ParallaxScrollView_parallaxBringToFront = 4;
        public static final int ParallaxScrollView_parallaxReportScroll = 0;
        public static final int ParallaxScrollView_parallaxScrollFactor = 1;
        public static final int ParallaxScrollView_parallaxStayOnScreen = 2;
        public static final int ParallaxScrollView_parallaxStayOnScreenOffset = 3;
    }
}
