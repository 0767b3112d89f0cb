package one.aidesk.remote;

import android.content.Context;
import android.webkit.WebView;

/**
 * A WebView that keeps the input method from switching to a full-screen extracted editor.
 */
final class KeyboardWebView extends WebView {

    KeyboardWebView(Context context) { super(context); }

    @Override
    public android.view.inputmethod.InputConnection onCreateInputConnection(
            android.view.inputmethod.EditorInfo outAttrs) {
        android.view.inputmethod.InputConnection connection = super.onCreateInputConnection(outAttrs);
        // Added after super, which fills outAttrs and would otherwise overwrite these flags. This
        // keeps the keyboard from taking over the whole screen, for example in landscape.
        outAttrs.imeOptions |= android.view.inputmethod.EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | android.view.inputmethod.EditorInfo.IME_FLAG_NO_FULLSCREEN;
        return connection;
    }
}
