package chat.nco.app.ui.screens.main

// Number of pages in the main pager.
internal object MainScreenPagerPageCount : Function0<Int> {
    /**
     * Must equal the four navigation items and pager branches; a larger value adds blank pages.
     */
    override fun invoke(): Int = 4
}
