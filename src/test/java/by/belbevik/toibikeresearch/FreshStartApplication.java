package by.belbevik.toibikeresearch;

/**
 * Robolectric keeps static fields between the tests of one sandbox, while a real process starts
 * with none: this application clears them, then starts exactly as MyApplication does.
 */
public class FreshStartApplication extends MyApplication {
    @Override
    public void onCreate() {
        // The statics are cleared before super.onCreate, so the start sees empty state, not the
        // previous test's.
        AppTestSupport.resetStatics();
        super.onCreate();
    }
}
