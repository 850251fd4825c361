package com.velnenor.fab;

public final class R {
    public static final class attr {
        public static final int fabCheckedColor = 0x7f010001;
        public static final int fabColor = 0x7f010000;
        public static final int fabPressedElevation = 0x7f010002;
    }

    public static final class styleable {
        public static final int DefaultFloatingActionButton_fabCheckedColor = 1;
        public static final int DefaultFloatingActionButton_fabColor = 0;
        public static final int DefaultFloatingActionButton_fabPressedElevation = 2;

        public static final int[] DefaultFloatingActionButton = { 0x7f010000, 0x7f010001, 0x7f010002 };
    }
}
