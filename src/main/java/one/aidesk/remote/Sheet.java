/*
 * Builds a modal card dialog in code on top of an activity. The constructor creates the icon, text
 * parts, input field, progress bar, link, two buttons and footer in a fixed vertical order, hides
 * everything but the icon and the button row, and wraps them in a rounded scroll view. Fluent
 * setters fill a part and show it only when it has content. show() must come last because it sizes
 * the window and checks whether the input is visible to raise the keyboard. Buttons and dismiss()
 * share the one Dialog, so a button press closes the sheet before its action runs.
 */
package one.aidesk.remote;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * App-drawn dialog built in code. Every part starts hidden and is shown once it
 * is filled. One instance per dialog: fill it, then call show().
 */
final class Sheet {
    /**
     * Tone picks the icon colour and the primary button fill. Any tone other than INFO gets the
     * warning icon, and any value other than WARN or DANGER gets the accent colour.
     */
    static final int INFO = 0;
    static final int WARN = 1;
    static final int DANGER = 2;

    private final Activity activity;
    private final Dialog dialog;
    private final int tone;

    private final ImageView icon;
    private final TextView title, message, detail, foot, link;
    private final EditText input;
    private final ProgressBar bar;
    private final TextView primary, secondary;

    Sheet(Activity activity, int tone) {
        this.activity = activity;
        this.tone = tone;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(22), dp(22), dp(22), dp(18));

        icon = new ImageView(activity);
        icon.setPadding(dp(11), dp(11), dp(11), dp(11));
        // The badge is the tone colour at alpha 46 of 255, a faint circle behind the full-strength
        // tinted glyph.
        icon.setBackground(oval(withAlpha(toneColor(), 46)));
        icon.setImageTintList(ColorStateList.valueOf(toneColor()));
        icon.setImageResource(tone == INFO ? R.drawable.ic_info : R.drawable.ic_warn);
        // Decorative; hidden from accessibility services.
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        body.addView(icon, new LinearLayout.LayoutParams(dp(46), dp(46)));

        title = text(18, R.color.ink);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        body.addView(title, top(14));

        message = text(14.5f, R.color.ink2);
        message.setLineSpacing(0, 1.3f);
        body.addView(message, top(8));

        detail = text(12.5f, R.color.ink2);
        detail.setTypeface(Typeface.MONOSPACE);
        detail.setPadding(dp(12), dp(10), dp(12), dp(10));
        detail.setBackground(round(activity.getColor(R.color.field), activity.getColor(R.color.line), 10));
        detail.setTextIsSelectable(true);
        body.addView(detail, top(12));

        input = new EditText(activity);
        input.setSingleLine(true);
        input.setTextSize(16);
        input.setTextColor(activity.getColor(R.color.ink));
        input.setHintTextColor(activity.getColor(R.color.ink3));
        input.setBackgroundResource(R.drawable.field);
        input.setPadding(dp(14), 0, dp(14), 0);
        input.setMinHeight(dp(50));
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        body.addView(input, top(14));

        bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setProgressTintList(ColorStateList.valueOf(activity.getColor(R.color.accent)));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(activity.getColor(R.color.line2)));
        body.addView(bar, top(14));

        link = text(14, R.color.accent);
        link.setPadding(0, dp(8), 0, dp(8));
        link.setBackground(new RippleDrawable(ColorStateList.valueOf(activity.getColor(R.color.press)),
                null, new ColorDrawable(0xFFFFFFFF)));
        body.addView(link, top(6));

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // Secondary is added first so it sits at the start. Both buttons have width 0 and weight
        // 1, so they split the row equally after the secondary's 10dp end margin.
        secondary = button(false);
        primary = button(true);
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, dp(46), 1);
        half.setMarginEnd(dp(10));
        buttons.addView(secondary, half);
        buttons.addView(primary, new LinearLayout.LayoutParams(0, dp(46), 1));
        body.addView(buttons, top(18));

        foot = text(11.5f, R.color.ink3);
        foot.setGravity(Gravity.CENTER_HORIZONTAL);
        body.addView(foot, top(12));

        // The icon and the button row container stay visible. If no button is set, the row
        // collapses to no height but keeps its 18dp top margin.
        for (View gone : new View[]{title, message, detail, input, bar, link,
                secondary, primary, foot}) {
            gone.setVisibility(View.GONE);
        }

        ScrollView scroll = new ScrollView(activity);
        scroll.setBackground(round(activity.getColor(R.color.card), activity.getColor(R.color.line), 22));
        // Clipping to the outline keeps the children inside the card's 22dp rounded corners.
        scroll.setClipToOutline(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(body, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(scroll);
    }

    Sheet icon(int res) { icon.setImageResource(res); return this; }

    /**
     * Clears the tint and badge so the app icon keeps its own colours, then enlarges it from 46dp
     * to 52dp. This works because the constructor already gave the icon layout params.
     */
    Sheet logo() {
        icon.setImageTintList(null);
        icon.setBackground(null);
        icon.setPadding(0, 0, 0, 0);
        icon.setImageResource(R.drawable.icon);
        ViewGroup.LayoutParams lp = icon.getLayoutParams();
        lp.width = lp.height = dp(52);
        icon.setLayoutParams(lp);
        return this;
    }

    Sheet title(CharSequence value) { return set(title, value); }
    Sheet message(CharSequence value) { return set(message, value); }
    Sheet detail(CharSequence value) { return set(detail, value); }
    Sheet foot(CharSequence value) { return set(foot, value); }

    /**
     * Returns the field, not the sheet, so the caller can read the typed text later. Unlike the
     * text parts, it shows even when value is empty. setFilters replaces any earlier filters, so
     * max caps the length. Call this before show(), which raises the keyboard only if the field is
     * visible.
     */
    EditText input(CharSequence value, CharSequence hint, int max) {
        input.setText(value);
        input.setHint(hint);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        input.setVisibility(View.VISIBLE);
        input.setSelectAllOnFocus(true);
        input.requestFocus();
        return input;
    }

    Sheet progress(int percent) {
        bar.setVisibility(View.VISIBLE);
        // Out-of-range values are clamped: -5 shows as 0 and 130 as 100.
        bar.setProgress(Math.max(0, Math.min(100, percent)));
        return this;
    }

    /**
     * Clicking dismisses the sheet and then runs the action. Null or empty text leaves the button
     * hidden.
     */
    Sheet primary(CharSequence text, Runnable action) {
        return action(primary, text, action);
    }

    Sheet secondary(CharSequence text, Runnable action) {
        return action(secondary, text, action);
    }

    /**
     * Unlike the buttons, the link does not dismiss, so its action runs with the sheet still open.
     */
    Sheet link(CharSequence text, Runnable action) {
        set(link, text).link.setOnClickListener(v -> {
            if (action != null) action.run();
        });
        return this;
    }

    /**
     * One flag controls both back-press cancelling and cancelling on an outside touch.
     */
    Sheet cancelable(boolean value) {
        dialog.setCancelable(value);
        dialog.setCanceledOnTouchOutside(value);
        return this;
    }

    /**
     * The dialog holds a single dismiss listener, so a later call replaces an earlier one. It
     * fires on any dismissal, including the one a button click triggers.
     */
    Sheet onDismiss(Runnable action) {
        dialog.setOnDismissListener(d -> {
            if (action != null) action.run();
        });
        return this;
    }

    Sheet show() {
        // Nothing is shown once the activity is finishing or destroyed, since its window is going
        // away. The sheet is still returned.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            dialog.show();
            Window w = dialog.getWindow();
            if (w != null) {
                // A transparent window background leaves only the rounded card visible over the
                // dim.
                w.setBackgroundDrawable(new ColorDrawable(0x00000000));
                w.setDimAmount(0.62f);
                int screen = activity.getResources().getDisplayMetrics().widthPixels;
                // Width is 420dp, capped at 20dp short of each screen edge. At density 2 on a
                // 720px screen: min(840, 720 - 80) = 640px.
                w.setLayout(Math.min(dp(420), screen - dp(40)),
                        WindowManager.LayoutParams.WRAP_CONTENT);
                if (input.getVisibility() == View.VISIBLE) {
                    w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
            }
        }
        return this;
    }

    void dismiss() {
        // When the dialog is not showing, this does nothing, so a second call has no effect.
        if (dialog.isShowing()) dialog.dismiss();
    }

    boolean isShowing() { return dialog.isShowing(); }

    private Sheet set(TextView view, CharSequence value) {
        view.setText(value);
        // A null or empty value hides the view, so passing empty text removes a part that was
        // shown earlier.
        view.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
        return this;
    }

    private Sheet action(TextView view, CharSequence text, Runnable action) {
        set(view, text);
        // dismiss() runs before the action, so an action that opens another sheet does so after
        // this one has closed.
        view.setOnClickListener(v -> {
            dismiss();
            if (action != null) action.run();
        });
        return this;
    }

    private TextView text(float sp, int color) {
        TextView view = new TextView(activity);
        view.setTextSize(sp);
        view.setTextColor(activity.getColor(color));
        return view;
    }

    private TextView button(boolean primary) {
        TextView view = new TextView(activity);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(15);
        view.setMaxLines(1);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setPadding(dp(10), 0, dp(10), 0);
        view.setClickable(true);
        view.setFocusable(true);
        if (primary) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
            view.setTextColor(0xFFFFFFFF);
            // The primary fill passes a stroke colour of 0, which round() treats as no border.
            view.setBackground(ripple(round(
                    activity.getColor(tone == DANGER ? R.color.danger : R.color.accent), 0, 13)));
        } else {
            view.setTextColor(activity.getColor(R.color.ink));
            view.setBackground(ripple(round(activity.getColor(R.color.field),
                    activity.getColor(R.color.line2), 13)));
        }
        return view;
    }

    private int toneColor() {
        // DANGER maps to the danger colour, WARN to the warning colour, and everything else to the
        // accent.
        return activity.getColor(tone == DANGER ? R.color.danger : tone == WARN ? R.color.warn : R.color.accent);
    }

    private Drawable ripple(Drawable content) {
        // With no mask, the ripple is bounded by the rounded content drawable.
        return new RippleDrawable(ColorStateList.valueOf(activity.getColor(R.color.press)),
                content, null);
    }

    private GradientDrawable round(int fill, int stroke, int radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(radiusDp));
        // A stroke of 0 means no border. Fully transparent black therefore cannot be used as a
        // border colour.
        if (stroke != 0) shape.setStroke(dp(1), stroke);
        return shape;
    }

    private static GradientDrawable oval(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(color);
        return shape;
    }

    private LinearLayout.LayoutParams top(int dp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(dp);
        return params;
    }

    private int dp(int value) {
        float density = activity.getResources().getDisplayMetrics().density;
        // Rounds to whole pixels, so 22dp at density 2.625 is 57.75, which becomes 58px.
        return Math.round(value * density);
    }

    private static int withAlpha(int color, int alpha) {
        // Replaces the top byte with alpha and keeps the RGB. For example, alpha 46 (0x2E) on
        // 0xFF112233 gives 0x2E112233.
        return (alpha << 24) | (color & 0x00FFFFFF);
    }
}
