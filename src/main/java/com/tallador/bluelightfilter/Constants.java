/*
 * Action strings that carry commands between the notification buttons, the receivers and
 * ScreenFilterService, plus the ID of the service's foreground notification.
 */
package com.tallador.bluelightfilter;

public class Constants {
    public interface ACTION {
        String STARTFOREGROUND_ACTION = "com.tallador.bluelightfilter.action.startforeground";
        String STOPFOREGROUND_ACTION = "com.tallador.bluelightfilter.action.stopforeground";
        String PROTECTLEVELUP_ACTION = "com.tallador.bluelightfilter.action.protectlevelup";
        String PROTECTLEVELDOWN_ACTION = "com.tallador.bluelightfilter.action.protectleveldown";
        String MAIN_ACTION = "com.tallador.bluelightfilter.action.main";
    }

    public interface NOTIFICATION_ID {
        /**
         * Passed to startForeground, which requires a nonzero ID.
         */
        int FOREGROUND_SERVICE = 101;
    }
}
