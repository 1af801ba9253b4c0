package com.priralix.appmart;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static int activity_horizontal_margin=0x7f040000;
        public static int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static int access_payment=0x7f080001;
        public static int access_payment_10=0x7f080003;
        public static int action_settings=0x7f080004;
        public static int success_tv=0x7f080002;
        public static int textView1=0x7f080000;
    }
    public static final class layout {
        public static int activity_main=0x7f030000;
    }
    public static final class menu {
        public static int main=0x7f070000;
    }
    public static final class string {
        public static int action_settings=0x7f050004;
        public static int already_bought_in_the_past=0x7f050011;
        public static int app_name=0x7f050000;
        public static int appmart_connection_not_possible=0x7f050008;
        public static int appmart_connection_success=0x7f050007;
        public static int button2_value=0x7f050003;
        public static int button_value=0x7f050002;
        public static int button_value_10=0x7f050013;
        public static int check_previous_managed_status=0x7f05000f;
        public static int check_previous_managed_status_button=0x7f050010;
        public static int data_encryption_failed=0x7f05000e;
        public static int exception_occured=0x7f05000a;
        public static int hello_world=0x7f050001;
        public static int never_bought=0x7f050012;
        public static int no_appmart_installed=0x7f050006;
        public static int settlement_confirmed=0x7f05000d;
        public static int settlement_not_confirmed=0x7f05000b;
        public static int start_information_handle=0x7f05000c;
        public static int success=0x7f050005;
        public static int wrong_parameters=0x7f050009;
    }
    public static final class style {
        /**

            Base application theme, dependent on API level. This theme is replaced
            by AppBaseTheme from res/values-vXX/styles.xml on newer devices.

        
         Application theme. 

            All customizations that are NOT specific to a particular API-level can go here.
        
         */
        public static int AppBaseTheme=0x7f060000;
        /** Application theme.
 All customizations that are NOT specific to a particular API-level can go here. 
         */
        public static int AppTheme=0x7f060001;
    }
}
