package de.dalrerex.sdk;

/** Application-specific resources. */
public final class R {

    /** String resources. */
    public static final class string {

        public static final int cancel=2131755056;

        public static final int error=2131755091;

        public static final int error_must_not_empty=2131755100;

        public static final int ok=2131755233;

        public static final int password=2131755236;

        public static final int password_popup_message=2131755237;
    }

    /** Layout resources. */
    public static final class layout {

        public static final int entry_password=2131427386;
    }

    /** ID resources. */
    public static final class id {

        public static final int textField=2131231257;
    }

    /** Dimension resources. */
    public static final class dimen {

        public static final int content_padding_normal=2131099748;
    }
}
