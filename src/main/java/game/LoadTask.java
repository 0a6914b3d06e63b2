/*
 * Runs loading on its own thread. Stage 0 first does one-time setup: key mapping, layout data,
 * menu assets and tables. Every stage then loads stage resources, releases temporary layout data
 * and loads the script before progress reaches 100. Any throwable sets result to -1.
 */
package game;

final class LoadTask extends Thread {
    protected int stage;
    protected int mode;
    protected int result;
    protected int progress = 0;

    protected LoadTask(int stage, int mode, int result) {
        this.stage = stage;
        this.mode = mode;
        this.result = result;
    }

    public final void run() {
        try {
            // There is only case 0 and no break, so control always falls out of the switch into
            // the shared steps below.
            switch (this.stage) {
                case 0:
                    HG.mapKeys();
                    Layout.initLayout();
                    Layout.loadData("/gt");
                    Layout.loadData("/c");
                    Layout.loadData("/f");
                    HG.loaded = true;
                    HG.loadMenuAssets();
                    Layout.buildTables();
                    Layout.buildOffsets();
                    MenuScreen.loadBanner();
            }

            // A return of -1 keeps the constructor's result. Any other value replaces it: a return
            // of 3 makes result 3.
            int screenResult = HG.loadResources(this.stage);
            if (screenResult != -1) {
                this.result = screenResult;
            }

            Layout.releaseData();
            Layout.clearCache();
            MenuScreen.loadScript();
            Layout.finishLayout();
            // A throw before this point leaves progress at 0. A throw from the sleep or gc after
            // it leaves progress at 100 with result -1.
            this.progress = 100;
            HG.sleepBriefly();
            System.gc();
        } catch (Throwable e) {
            // -1 marks a failed load
            this.result = -1;
            e.getMessage();
        }

    }
}
