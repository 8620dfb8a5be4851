/*
 * Builds a driver dashboard entirely in code as a vertical LinearLayout with three parts: a fixed
 * header, a scrolling body and a fixed bottom button. The body holds an identity card, today's
 * trip counts, two card grids and account rows. Every tappable entry goes through click(), which
 * tags it and forwards its action string to the Consumer given at construction; the back button
 * calls the Consumer directly. Cards lays cards out in one to three columns depending on width and
 * font scale, and Symbol draws stroked icons on a 24-unit grid. The helpers size everything
 * through dp(), which reads this view's resources, so they work only after super(context) has run.
 */
package mx.norrilio.radar.offline;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.Consumer;

/** Driver dashboard built entirely in code; every entry reports its action tag to the callback. */
final class DriverDashboardView extends LinearLayout {
    /**
     * Colors are ARGB ints and are package-visible, so other classes in the package can reuse the
     * same palette.
     */
    static final int CREAM = 0xFFF7F3EE, INK = 0xFF301C28, MUTED = 0xFF7B6B73, WINE = 0xFF621132;
    static final int GOLD = 0xFFBA945D;
    /**
     * Receives tags such as "back", "panic", "history" or "logout". The constructor does not check
     * it for null, so a null Consumer would fail only when an entry is tapped.
     */
    private final Consumer<String> actions;

    /**
     * trips, km and travelMinutes are only formatted for display, and active only selects the
     * status line text; nothing here keeps them up to date after construction.
     */
    DriverDashboardView(Context context, String name, String taxi, boolean active, long trips, double km,
                        long travelMinutes, Consumer<String> actions) {
        super(context);
        this.actions = actions;
        setOrientation(VERTICAL);
        setBackgroundColor(CREAM);
        setFitsSystemWindows(true);

        LinearLayout top = new LinearLayout(context);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(20), dp(12), dp(20), dp(10));
        TextView logo = label("DALTENO", 15, WINE, true);
        logo.setLetterSpacing(.12f);
        // Width 0 with weight 1 gives the logo all the leftover width, which pushes the second
        // label to the right edge.
        top.addView(logo, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        top.addView(label("MI ESPACIO", 11, MUTED, true));
        addView(top);

        ScrollView scroll = new ScrollView(context);
        // fillViewport stretches the body to at least the visible height when its content is
        // shorter than the screen.
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        // Height 0 with weight 1 lets the scroll view take all the space between the header and
        // the bottom bar, so the back button stays pinned at the bottom.
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout body = new LinearLayout(context); body.setOrientation(VERTICAL); body.setPadding(dp(20), dp(4), dp(20), dp(20));
        scroll.addView(body);

        LinearLayout hero = new LinearLayout(context); hero.setOrientation(VERTICAL); hero.setPadding(dp(22), dp(22), dp(22), dp(22));
        GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF791B42, 0xFF421327});
        grad.setCornerRadius(dp(24)); hero.setBackground(grad);
        hero.addView(label("TU JORNADA, EN UN SOLO LUGAR", 10, 0xFFE0C9A8, true));
        LinearLayout identity = new LinearLayout(context); identity.setGravity(Gravity.CENTER_VERTICAL);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, a shorthand used throughout the file.
        LayoutParams idp = new LayoutParams(-1, -2); idp.topMargin = dp(16); hero.addView(identity, idp);
        TextView initial = label(initials(name), 22, 0xFFFFFFFF, true); initial.setGravity(Gravity.CENTER);
        // The badge is hidden from accessibility services because the full name is read out from
        // the label beside it.
        initial.setBackground(shape(0xFF924361, 30)); initial.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        identity.addView(initial, new LayoutParams(dp(56), dp(56)));
        LinearLayout identityText = new LinearLayout(context); identityText.setOrientation(VERTICAL);
        identityText.setPadding(dp(14), 0, 0, 0);
        identity.addView(identityText, new LayoutParams(0, -2, 1));
        identityText.addView(label(name, 22, 0xFFFFFFFF, true));
        identityText.addView(label("Operador · Unidad " + taxi, 13, 0xFFEAD6DF, false));
        TextView status = label(active ? "Viaje en curso · La medición continúa" : "Tu espacio de trabajo", 12,
                0xFFF1DFC4, false);
        LayoutParams sp = new LayoutParams(-1, -2); sp.topMargin = dp(16); hero.addView(status, sp);
        body.addView(hero);

        section(body, "Hoy", "Viajes finalizados en este teléfono");
        LinearLayout summary = new LinearLayout(context); summary.setBackground(shape(0xFFFFFFFF, 18));
        summary.setPadding(dp(8), dp(14), dp(8), dp(14));
        // Locale.US forces a dot as the decimal separator, so km 12.345 shows as "12.3" on every
        // device; each stat takes an equal third of the row.
        stat(summary, Long.toString(trips), "viajes"); stat(summary, String.format(Locale.US, "%.1f", km), "km");
        stat(summary, Long.toString(travelMinutes), "min en viaje");
        body.addView(summary);

        section(body, "Mi jornada", "Todo lo que necesitas para operar");
        Cards work = new Cards(context);
        work.addView(card("history", "Mis viajes", "Recorridos y detalle", Symbol.HISTORY, WINE, 0xFFF5E9EE));
        work.addView(card("performance", "Mi rendimiento", "Consulta tu actividad", Symbol.CHART, WINE, 0xFFF5E9EE));
        work.addView(card("qr", "QR de mi taxi", "Vincula a tu pasajero", Symbol.QR, 0xFF82602E, 0xFFF8F0E1));
        work.addView(card("connection", "Conexión del viaje", "Revisa la sincronización", Symbol.CONNECTION,
                0xFF32685C, 0xFFE8F2EE));
        body.addView(work);

        section(body, "Asistencia", "Tus reportes y solicitudes");
        LinearLayout panic = new LinearLayout(context); panic.setGravity(Gravity.CENTER_VERTICAL);
        panic.setPadding(dp(18), dp(18), dp(18), dp(18)); panic.setBackground(ripple(0xFFAC2445, 20));
        panic.setMinimumHeight(dp(90)); panic.setTag("panic");
        panic.addView(new Symbol(context, Symbol.ALERT, 0xFFFFFFFF), new LayoutParams(dp(36), dp(36)));
        LinearLayout panicText = new LinearLayout(context); panicText.setOrientation(VERTICAL); panicText.setPadding(dp(16), 0, 0, 0);
        panicText.addView(label("Botón de pánico", 20, 0xFFFFFFFF, true));
        panicText.addView(label("Registrar una alerta", 13, 0xFFFFE1E8, false));
        panic.addView(panicText, new LayoutParams(0, -2, 1));
        panic.addView(label("›", 28, 0xFFFFFFFF, false));
        // click() sets the tag again and adds the spoken description, so the whole red panel is a
        // single focus target that reports "panic".
        click(panic, "panic", "Botón de pánico. Registrar una alerta");
        body.addView(panic);
        TextView offline = label("C5i sin conectar. Los reportes no solicitan despacho de ayuda.", 12, MUTED, false);
        offline.setPadding(dp(4), dp(10), dp(4), dp(14)); body.addView(offline);
        Cards help = new Cards(context);
        help.addView(card("accident", "Accidente", "Registra lo ocurrido", Symbol.CAR, WINE, 0xFFF5E9EE));
        help.addView(card("medical", "Asistencia médica", "Registrar un reporte", Symbol.PLUS, 0xFFA32943, 0xFFFCECEF));
        help.addView(card("security", "Seguridad", "Reporta una situación", Symbol.ALERT, WINE, 0xFFF5E9EE));
        help.addView(card("reports", "Mis reportes", "Consulta su recepción", Symbol.REPORTS, 0xFF82602E, 0xFFF8F0E1));
        body.addView(help);

        section(body, "Mi cuenta", "Conexión y preferencias");
        // account() sets each row's own LayoutParams with a bottom margin, so addView here keeps
        // that margin instead of replacing it.
        body.addView(account("connect", "Conectar con DALTENO", "Vincula este teléfono", Symbol.CONNECTION));
        body.addView(account("settings", "Ajustes y vinculación", "Preferencias del taxímetro", Symbol.SETTINGS));
        body.addView(account("logout", "Cerrar sesión", "Tus viajes se conservan", Symbol.LOGOUT));

        LinearLayout bottom = new LinearLayout(context); bottom.setPadding(dp(20), dp(10), dp(20), dp(12));
        bottom.setBackgroundColor(CREAM);
        Button back = new Button(context); back.setText("Volver al taxímetro"); back.setAllCaps(false);
        back.setTextSize(16); back.setTypeface(null, Typeface.BOLD); back.setTextColor(0xFFFFFFFF);
        back.setBackground(ripple(WINE, 16)); back.setMinHeight(dp(54)); back.setTag("back");
        // The back button bypasses click(), so it gets no content description and accessibility
        // services read its visible text instead.
        back.setOnClickListener(v -> actions.accept("back"));
        bottom.addView(back, new LayoutParams(-1, -2));
        addView(bottom);
    }

    /**
     * Takes the first letter of the first word and of the last word: "Ana María López" gives "AL"
     * and "ana" gives "A". A blank name splits into one empty part and falls back to "T".
     */
    private static String initials(String name) {
        String[] parts = name.trim().split("\\s+"); if (parts.length == 0 || parts[0].isEmpty()) return "T";
        String value = parts[0].substring(0, 1) + (parts.length > 1 ? parts[parts.length - 1].substring(0, 1) : "");
        return value.toUpperCase(Locale.ROOT);
    }

    /**
     * Converts dp to whole pixels: at density 2.75, dp(20) is 55 and dp(12) is 33.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * The size is in scaled pixels, which follow the user's font setting. "tnum" gives digits
     * equal widths so numbers line up, and bold means the medium-weight family rather than true
     * bold.
     */
    private TextView label(String text, float size, int color, boolean bold) {
        TextView view = new TextView(getContext()); view.setText(text); view.setTextSize(size);
        view.setTextColor(color); view.setFontFeatureSettings("tnum");
        if (bold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return view;
    }

    private GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color);
        drawable.setCornerRadius(dp(radius)); return drawable;
    }

    /**
     * The translucent color is the press ripple, the colored shape is the visible background, and
     * the white shape is the mask that keeps the ripple inside the rounded corners.
     */
    private RippleDrawable ripple(int color, int radius) {
        return new RippleDrawable(ColorStateList.valueOf(0x227B4E60), shape(color, radius), shape(0xFFFFFFFF, radius));
    }

    /**
     * The description becomes the spoken label for the whole container, and focusability lets
     * keyboard and switch navigation reach it.
     */
    private void click(View view, String action, String description) {
        view.setTag(action); view.setFocusable(true); view.setClickable(true);
        view.setContentDescription(description); view.setOnClickListener(v -> actions.accept(action));
    }

    /**
     * Adds a title and subtitle block whose top padding separates it from the previous section.
     */
    private void section(LinearLayout body, String title, String subtitle) {
        LinearLayout block = new LinearLayout(getContext()); block.setOrientation(VERTICAL);
        block.setPadding(0, dp(24), 0, dp(12));
        block.addView(label(title, 21, INK, true)); block.addView(label(subtitle, 12, MUTED, false));
        body.addView(block);
    }

    private void stat(LinearLayout row, String value, String caption) {
        LinearLayout block = new LinearLayout(getContext()); block.setOrientation(VERTICAL); block.setGravity(Gravity.CENTER);
        block.addView(label(value, 25, WINE, true)); block.addView(label(caption, 11, MUTED, false));
        row.addView(block, new LayoutParams(0, -2, 1));
    }

    /**
     * stroke colors the icon lines and wash fills the rounded square behind the icon. The 146dp
     * minimum height keeps cards with short text aligned with their neighbours.
     */
    private View card(String action, String title, String subtitle, int symbol, int stroke, int wash) {
        LinearLayout card = new LinearLayout(getContext()); card.setOrientation(VERTICAL); card.setPadding(dp(16), dp(16), dp(16), dp(16));
        card.setBackground(ripple(0xFFFFFFFF, 20)); card.setMinimumHeight(dp(146));
        Symbol icon = new Symbol(getContext(), symbol, stroke); icon.setPadding(dp(10), dp(10), dp(10), dp(10));
        icon.setBackground(shape(wash, 14));
        card.addView(icon, new LayoutParams(dp(44), dp(44)));
        TextView h = label(title, 17, INK, true); h.setPadding(0, dp(12), 0, dp(4)); card.addView(h);
        card.addView(label(subtitle, 12, MUTED, false)); click(card, action, title + ". " + subtitle); return card;
    }

    /**
     * Builds a full-width row: icon, a text column that takes the leftover width, then a chevron.
     */
    private View account(String action, String title, String subtitle, int symbol) {
        LinearLayout r = new LinearLayout(getContext()); r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(dp(16), dp(16), dp(16), dp(16)); r.setBackground(ripple(0xFFFFFFFF, 16));
        LayoutParams p = new LayoutParams(-1, -2); p.bottomMargin = dp(8); r.setLayoutParams(p);
        r.addView(new Symbol(getContext(), symbol, WINE), new LayoutParams(dp(25), dp(25)));
        LinearLayout text = new LinearLayout(getContext()); text.setOrientation(VERTICAL); text.setPadding(dp(14), 0, dp(8), 0);
        text.addView(label(title, 15, INK, true)); text.addView(label(subtitle, 12, MUTED, false));
        r.addView(text, new LayoutParams(0, -2, 1)); r.addView(label("›", 25, MUTED, false));
        click(r, action, title + ". " + subtitle); return r;
    }

    /** Grid of up to three equal columns; each row is as tall as its tallest card. */
    private final class Cards extends ViewGroup {
        /**
         * columns, cell and heights are written by onMeasure and read by onLayout, so layout
         * relies on a measure pass having run first.
         */
        private final int gap = dp(12); private int columns, cell; private int[] heights;
        Cards(Context context) { super(context); }
        @Override protected void onMeasure(int wSpec, int hSpec) {
            int width = MeasureSpec.getSize(wSpec);
            // With a font scale above 1.25 the minimum card width rises from 158dp to 220dp, so
            // larger text leads to fewer, wider columns.
            int min = dp(getResources().getConfiguration().fontScale > 1.25f ? 220 : 158);
            // Adding one gap to the width counts n cards with n-1 gaps. At 1000px wide and density
            // 2.75 (gap 33, min 435): 1033/468 gives 2 columns. The count is clamped to between 1
            // and 3.
            columns = Math.max(1, Math.min(3, (width + gap) / (min + gap)));
            // Continuing the example, (1000 - 33) / 2 gives a cell of 483px; the rounding
            // remainder is left unused at the right.
            cell = (width - gap * (columns - 1)) / columns;
            // Ceiling division gives the row count, so four cards in three columns need two rows.
            heights = new int[(getChildCount() + columns - 1) / columns];
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // Each card gets the exact cell width and an unbounded height, so its measured
                // height is its natural height.
                child.measure(MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                heights[i / columns] = Math.max(heights[i / columns], child.getMeasuredHeight());
            }
            // Every row adds its height plus one gap. Removing the final trailing gap leaves gaps
            // only between rows, and the max() gives 0 for an empty grid.
            int total = 0; for (int h : heights) total += h + gap;
            setMeasuredDimension(width, Math.max(0, total - gap));
        }
        @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int y = 0;
            for (int i = 0; i < getChildCount(); i++) {
                int row = i / columns, col = i % columns;
                // Every child is stretched to its row's height, so shorter cards in a row match
                // the tallest one.
                getChildAt(i).layout(col * (cell + gap), y, col * (cell + gap) + cell, y + heights[row]);
                // y moves down only after the last column, so a partly filled last row adds no
                // extra gap.
                if (col == columns - 1) y += heights[row] + gap;
            }
        }
    }

    /** Stroked icon drawn on a 24x24 grid scaled to the view's content area. */
    private static final class Symbol extends View {
        /**
         * Any other value draws the logout shape through the default branch.
         */
        static final int HISTORY = 0, CHART = 1, QR = 2, CONNECTION = 3, ALERT = 4, CAR = 5,
                PLUS = 6, REPORTS = 7, SETTINGS = 8, LOGOUT = 9;
        /**
         * One Paint is reused for every draw, so its style must be reset at the start of each
         * onDraw.
         */
        private final int kind, color; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Symbol(Context context, int kind, int color) {
            super(context); this.kind = kind; this.color = color; setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        /**
         * Draws an open polyline from coordinate pairs. It needs an even count of at least two
         * values, and repeating the first point closes the shape.
         */
        private void line(Canvas canvas, float... p) {
            Path path = new Path(); path.moveTo(p[0], p[1]); for (int i = 2; i < p.length; i += 2) path.lineTo(p[i], p[i + 1]);
            canvas.drawPath(path, paint);
        }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas); canvas.save(); int s = 24;
            canvas.translate(getPaddingLeft(), getPaddingTop());
            // Maps the 24-unit grid onto the content area. A 44dp card icon with 10dp padding
            // leaves 24dp, so one unit is one dp and the 1.8 stroke is about 1.8dp wide.
            canvas.scale((getWidth() - getPaddingLeft() - getPaddingRight()) / (float) s,
                    (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) s);
            // Resetting the style to STROKE here undoes the FILL that SETTINGS left on the shared
            // Paint during the previous draw.
            paint.setColor(color); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.8f);
            paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
            switch (kind) {
                case HISTORY -> { canvas.drawCircle(12, 12, 9, paint); line(canvas, 12, 6, 12, 12, 16, 14); }
                case CHART -> { line(canvas, 4, 4, 4, 20, 21, 20); line(canvas, 8, 16, 8, 12);
                    line(canvas, 13, 16, 13, 8); line(canvas, 18, 16, 18, 4); }
                case QR -> { canvas.drawRect(3, 3, 9, 9, paint); canvas.drawRect(15, 3, 21, 9, paint);
                    canvas.drawRect(3, 15, 9, 21, paint); line(canvas, 15, 15, 18, 15, 18, 18, 21, 18, 21, 21);
                    line(canvas, 15, 20, 15, 21); }
                case CONNECTION -> { canvas.drawCircle(12, 12, 2, paint);
                    // Angles are measured clockwise from three o'clock, so 215° plus a 110° sweep
                    // gives arcs centred on the top, above the dot.
                    canvas.drawArc(4, 4, 20, 20, 215, 110, false, paint); canvas.drawArc(7, 7, 17, 17, 215, 110, false, paint);
                    line(canvas, 12, 16, 12, 21); line(canvas, 8, 21, 16, 21); }
                case ALERT -> { line(canvas, 12, 2, 21, 6, 20, 14, 17, 19, 12, 22, 7, 19, 4, 14, 3, 6, 12, 2);
                    line(canvas, 12, 7, 12, 13); canvas.drawPoint(12, 17, paint); }
                case CAR -> { line(canvas, 3, 16, 3, 10, 6, 5, 18, 5, 21, 10, 21, 16, 3, 16); line(canvas, 4, 10, 20, 10);
                    line(canvas, 5, 17, 5, 20); line(canvas, 19, 17, 19, 20); canvas.drawPoint(7, 13, paint);
                    canvas.drawPoint(17, 13, paint); }
                case PLUS -> { canvas.drawRoundRect(3, 3, 21, 21, 5, 5, paint); line(canvas, 12, 7, 12, 17);
                    line(canvas, 7, 12, 17, 12); }
                case REPORTS -> { canvas.drawRoundRect(5, 3, 19, 22, 2, 2, paint); line(canvas, 9, 8, 15, 8);
                    line(canvas, 9, 12, 15, 12); line(canvas, 9, 16, 13, 16); }
                case SETTINGS -> { line(canvas, 3, 6, 21, 6); line(canvas, 3, 12, 21, 12); line(canvas, 3, 18, 21, 18);
                    // The switch to FILL comes after the three lines so the lines stay stroked and
                    // only the knobs are solid.
                    paint.setStyle(Paint.Style.FILL); canvas.drawCircle(8, 6, 3, paint);
                    canvas.drawCircle(16, 12, 3, paint); canvas.drawCircle(9, 18, 3, paint); }
                // LOGOUT and any unknown kind
                default -> { line(canvas, 10, 3, 4, 3, 4, 21, 10, 21); line(canvas, 10, 12, 21, 12, 17, 8);
                    line(canvas, 21, 12, 17, 16); }
            }
            // restore() undoes the translate and scale so the View's later drawing is not
            // affected.
            canvas.restore();
        }
    }
}
