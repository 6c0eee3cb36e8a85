package com.garnevik.app;

import android.view.View;

/** One tab of MainActivity: its view, and what the shell tells it. */
interface Screen {
    View view();

    /** The tab became the visible one. */
    void onShow();

    void onHide();

    /** Settings such as the API address changed. */
    void refresh();

    /** Back was pressed on this tab: true when the screen took it. */
    boolean onBack();
}
