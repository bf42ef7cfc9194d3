/*
 * Draws a scrollable grid of poster cards on one canvas and drives it with a TV remote. The item
 * list comes in through setItens, which tries to keep the selected card by id. selectedIndex and
 * scrollOffset are the shared state that key handlers, focusById and focus changes update, and
 * every update is followed by clampScroll so the selected row stays on screen. onDraw paints only
 * the rows inside the viewport, draws the focused card last and enlarged, and asks ImagePreloader
 * ahead for the next row's bitmaps. Selection and activation reach JavaScript as "topFocar",
 * "topAbrir" and "topSegurar" events.
 */
package com.welsatro.abplayer;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerHelper;
import com.facebook.react.uimanager.events.EventDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kotlin.text.StringsKt;

public final class GradeGridView extends View {

    private final ThemedReactContext themeContext;
    private final float density;
    private final float textScale;
    private final float gap;
    private final float cellWidthMax;
    private final float labelHeight;
    /**
     * Never null: it starts as an empty list, and setItens rejects null.
     */
    private List<TitleCard> items;
    private String emptyText;
    /**
     * When true, gaining focus or setting this resets the selection to the first card; when false,
     * setItens keeps the focused card by id.
     */
    private boolean enterFromTop;
    private int selectedIndex;
    /**
     * Vertical scroll in pixels, subtracted from every cell's y; clampScroll keeps it at zero or
     * above.
     */
    private float scrollOffset;
    /**
     * Set by focusById while it waits for the view to take focus. While it is non-null, gaining
     * focus does not reset to the top, and any key press clears it.
     */
    private String pendingFocusId;
    /**
     * Zero means the 800 ms hold after focus was obtained has not started; otherwise it is the
     * uptime at which awaitFocus stops.
     */
    private long highlightUntil;
    private int columns;
    private float cellWidth;

    private int textColor;
    private int mutedColor;
    private int lineColor;
    private int accentColor;
    private int paperColor;
    /**
     * Set by onKeyLongPress and read by onKeyUp to choose between a hold event and an open event.
     */
    private boolean longPressed;

    private final Paint cardPaint;
    private final Paint imagePaint;
    private final TextPaint textPaint;
    private final RectF cardRect;
    private final Matrix imageMatrix;

    public GradeGridView(ThemedReactContext ctx) {
        super(ctx);
        themeContext = ctx;
        density = getResources().getDisplayMetrics().density;
        textScale = getResources().getConfiguration().fontScale * density;
        gap = 14 * density;
        cellWidthMax = 112 * density;
        labelHeight = 26 * density;
        items = CollectionsKt.emptyList();
        emptyText = "";
        enterFromTop = true;
        textColor = Color.parseColor("#E8EAEE");
        mutedColor = Color.parseColor("#B3BBC8");
        lineColor = Color.parseColor("#2A2F3A");
        accentColor = Color.parseColor("#F2452B");
        paperColor = Color.parseColor("#0E1014");
        columns = 2;
        cellWidth = cellWidthMax;
        // imagePaint adds FILTER_BITMAP_FLAG so scaled posters are filtered.
        cardPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        cardRect = new RectF();
        imageMatrix = new Matrix();
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    private final float getTopo() { return gap + 4 * density; }
    /**
     * Posters are 2:3, so the image is 1.5 times as tall as the card is wide after the 3 dp inset
     * on each side.
     */
    private final float getAlturaImagem() { return (cellWidth - 6 * density) * 1.5f; }
    /**
     * Full cell height: 3 dp top inset, the image, a 6 dp gap, then the title label.
     */
    private final float getAlturaCelula() { return 3 * density + getAlturaImagem() + 6 * density + labelHeight; }
    private final float getPassoLinha() { return getAlturaCelula() + gap; }

    /**
     * Fits as many columns of at most cellWidthMax as the width allows, never fewer than two, then
     * stretches the cells to fill the width exactly, with a gap at both edges and between cells.
     * Example at density 2 and width 1920: gap is 28 and max is 224, so (1920 - 28) / 252 = 7
     * columns and cellWidth = (1920 - 56 - 168) / 7 ≈ 242.3.
     */
    private final void computeColumns(int parent) {
        columns = Math.max(2, (int) ((parent - gap) / (cellWidthMax + gap)));
        cellWidth = (parent - 2 * gap - gap * (columns - 1)) / columns;
    }

    /**
     * Scrolls just enough to keep the selected row inside a 12 dp margin and leaves scrollOffset
     * alone when the row already fits. Example at density 1 with a 214 px row step, a 200 px cell
     * and a 600 px height: row 3 has top 660 and bottom 860, which is past 588, so scrollOffset
     * becomes 860 - 600 + 12 = 272.
     */
    private final void clampScroll() {
        if (getHeight() == 0 || items.isEmpty()) return;
        int linha = selectedIndex / columns;
        float top = getTopo() + linha * getPassoLinha();
        float margem = 12 * density;
        // The first row always snaps fully to the top, so the gap above it stays visible.
        if (linha == 0) {
            scrollOffset = 0f;
        } else if (top - scrollOffset < margem) {
            scrollOffset = top - margem;
        } else if (top + getAlturaCelula() - scrollOffset > getHeight() - margem) {
            scrollOffset = top + getAlturaCelula() - getHeight() + margem;
        }
        scrollOffset = Math.max(0f, scrollOffset);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Column count and cell width depend only on the width, so they are recomputed here before
        // the scroll is clamped against the new height.
        computeColumns(w);
        clampScroll();
    }

    public final boolean getEntrarNoTopo() {
        return enterFromTop;
    }

    public final List<TitleCard> getItens() {
        return items;
    }

    public final String getVazio() {
        return emptyText;
    }

    public final void setEntrarNoTopo(boolean v) {
        enterFromTop = v;
        // Setting false leaves selection and scroll untouched; only true resets them.
        if (v) {
            selectedIndex = 0;
            scrollOffset = 0f;
            invalidate();
        }
    }

    public final void setVazio(String v) {
        Intrinsics.checkNotNullParameter(v, "<set-?>");
        emptyText = v;
        invalidate();
    }

    public final void setItens(List<TitleCard> v) {
        Intrinsics.checkNotNullParameter(v, "v");
        // Captures the id of the card selected in the old list before the list is replaced;
        // getOrNull gives null for an empty list or an out-of-range index.
        TitleCard atual = CollectionsKt.getOrNull(items, selectedIndex);
        String currentId = atual != null ? atual.getId() : null;
        boolean stillPresent = false;
        if (!enterFromTop && currentId != null) {
            for (TitleCard item : v) {
                if (Objects.equals(item.getId(), currentId)) {
                    stillPresent = true;
                    break;
                }
            }
        }
        // A lista perdeu exatamente um item e o item focado não está mais nela.
        boolean itemRemoved = false;
        // Counts as a removal only when not entering from the top, the new list is non-empty and
        // exactly one shorter than the old one, and the old selected id is gone.
        if (!stillPresent && !enterFromTop && !v.isEmpty() && v.size() == items.size() - 1) {
            itemRemoved = true;
            for (TitleCard item : v) {
                if (Objects.equals(item.getId(), currentId)) {
                    itemRemoved = false;
                    break;
                }
            }
        }
        int prevIndex = selectedIndex;
        items = v;
        int nextIndex;
        if (stillPresent) {
            nextIndex = -1;
            int position = 0;
            for (TitleCard item : v) {
                if (Objects.equals(item.getId(), currentId)) {
                    nextIndex = position;
                    break;
                }
                position++;
            }
        } else if (itemRemoved) {
            // After a removal the selection stays at the same position, clamped to the new last
            // index; with five items and the fifth selected, deleting it selects index 3.
            nextIndex = Math.min(prevIndex, v.size() - 1);
        } else {
            nextIndex = 0;
        }
        selectedIndex = nextIndex;
        // Scroll is kept when the card or its position survived; any other list change starts
        // again from the top.
        if (!stillPresent && !itemRemoved) scrollOffset = 0f;
        // Only a removal reports focus, since the card under the same index changed without any
        // key press.
        if (itemRemoved) emitFocus();
        clampScroll();
        invalidate();
    }

    public final void applyColors(ReadableMap cores) {
        Intrinsics.checkNotNullParameter(cores, "cores");
        textColor = readColor(cores, "tinta", textColor);
        mutedColor = readColor(cores, "suave", mutedColor);
        lineColor = readColor(cores, "linha", lineColor);
        accentColor = readColor(cores, "destaque", accentColor);
        paperColor = readColor(cores, "papel", paperColor);
        invalidate();
    }

    /**
     * Missing keys and strings that Color.parseColor rejects both fall back to the current color,
     * so a partial map changes only the colors it lists.
     */
    private static final int readColor(ReadableMap map, String key, int fallback) {
        try {
            return map.hasKey(key) ? Color.parseColor(map.getString(key)) : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Does nothing for a null or empty id, or for one not in the current list; otherwise it
     * selects that card at once and starts polling until the view can hold focus.
     */
    public final void focusById(String id) {
        if (id == null || id.length() == 0) return;
        int index = -1;
        int position = 0;
        for (TitleCard item : items) {
            if (Objects.equals(item.getId(), id)) {
                index = position;
                break;
            }
            position++;
        }
        if (index < 0) return;
        selectedIndex = index;
        pendingFocusId = id;
        highlightUntil = 0L;
        clampScroll();
        invalidate();
        awaitFocus(0);
    }

    /**
     * Polls every 50 ms. Once the view is shown, laid out and focused (requesting focus if
     * needed), it starts an 800 ms hold and keeps pendingFocusId set until that time passes, so
     * focus gains in between don't reset to the top. If focus is never obtained, it gives up after
     * 30 retries, about 1.5 s; a hold that has started always runs to its end.
     */
    private final void awaitFocus(int attempt) {
        if (pendingFocusId == null) return;
        long now = SystemClock.uptimeMillis();
        if (isShown() && getWidth() > 0 && (isFocused() || requestFocus())) {
            if (highlightUntil == 0L) highlightUntil = 800 + now;
            if (now >= highlightUntil) {
                pendingFocusId = null;
                highlightUntil = 0L;
                return;
            }
        }
        if (attempt < 30 || highlightUntil != 0L) {
            postDelayed(() -> awaitFocus(attempt + 1), 50L);
        } else {
            pendingFocusId = null;
            highlightUntil = 0L;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered for repainting only while attached; onDetachedFromWindow removes it again.
        ImagePreloader.INSTANCE.getRepaintViews().add(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        ImagePreloader.INSTANCE.getRepaintViews().remove(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clipped so enlarged focused cells and partial rows don't paint outside the view.
        canvas.clipRect(0, 0, getWidth(), getHeight());
        if (items.isEmpty()) {
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setTextSize(15 * textScale);
            textPaint.setColor(mutedColor);
            canvas.drawText(emptyText, gap + 10 * density, getTopo() + 24 * density, textPaint);
            return;
        }
        // Visible row range from the scroll offset. Example with topo 18, row step 214, scroll 272
        // and height 600: the first row is (272 - 18) / 214 = 1 and the last is (272 + 600 - 18) /
        // 214 = 3, capped by the row of the last item.
        int firstRow = Math.max(0, (int) ((scrollOffset - getTopo()) / getPassoLinha()));
        int lastRow = Math.min((items.size() - 1) / columns, (int) ((scrollOffset + getHeight() - getTopo()) / getPassoLinha()));
        // Bitmap width requested from ImagePreloader, equal to the image area inside the card's
        // insets.
        int targetBitmap = (int) (cellWidth - 6 * density);
        int focused = -1;
        if (firstRow <= lastRow) {
            int linha = firstRow;
            while (true) {
                int base = linha * columns;
                int col;
                for(col = 0; col < columns; col++) {
                    int i = base + col;
                    if (i >= items.size()) {
                        break;
                    }
                    // The selected card is skipped here and drawn after the loop, so its enlarged
                    // version overlaps its neighbors instead of being covered by them; without
                    // focus it is drawn like any other card.
                    if (isFocused() && i == selectedIndex) {
                        focused = i;
                    } else {
                        drawCell(canvas, i, false, targetBitmap);
                    }
                }
                if (linha == lastRow) {
                    break;
                }
                linha++;
            }
        }
        if (focused >= 0) {
            drawCell(canvas, focused, true, targetBitmap);
        }
        // Calls fetchBitmap for the row just below the visible range and ignores the results, so
        // those bitmaps are requested before scrolling reaches them; indexes past the end give
        // null and are skipped.
        int nextRow = lastRow + 1;
        int nextBase = nextRow * columns;
        for(int col = 0; col < columns; col++) {
            TitleCard next = CollectionsKt.getOrNull(items, nextBase + col);
            if (next != null) {
                String url = next.getCover();
                if (url != null) {
                    ImagePreloader.INSTANCE.fetchBitmap(url, targetBitmap);
                }
            }
        }
    }

    private final void drawCell(Canvas canvas, int i, boolean isFocused, int targetBitmap) {
        TitleCard item = items.get(i);
        float x = gap + (i % columns) * (cellWidth + gap);
        // Cell origin from its column and row; subtracting scrollOffset moves it into view
        // coordinates.
        float y = getTopo() + (i / columns) * getPassoLinha() - scrollOffset;
        canvas.save();
        if (isFocused) {
            // Enlarges the focused cell by 7% around its center; the save/restore pair limits the
            // scale to this cell.
            canvas.scale(1.07f, 1.07f, x + cellWidth / 2, y + getAlturaCelula() / 2);
        }
        float left = x + 3 * density;
        float top = y + 3 * density;
        float right = left + (cellWidth - 6 * density);
        float bottom = top + getAlturaImagem();
        cardRect.set(left, top, right, bottom);
        cardPaint.setStyle(Paint.Style.FILL);
        cardPaint.setColor(lineColor);
        canvas.drawRoundRect(cardRect, 12 * density, 12 * density, cardPaint);
        String url = item.getCover();
        Bitmap bmp = url != null ? ImagePreloader.INSTANCE.fetchBitmap(url, targetBitmap) : null;
        if (bmp != null) {
            // Center-crop: the larger scale makes the bitmap cover the card, and the translation
            // centers the overflow. Example: a 236×354 card and a 300×400 bitmap give scale
            // max(0.787, 0.885) = 0.885, so the image is 265.5 px wide and shifted left by 14.75
            // px.
            float scale = Math.max((right - left) / bmp.getWidth(), (bottom - top) / bmp.getHeight());
            imageMatrix.reset();
            imageMatrix.setScale(scale, scale);
            imageMatrix.postTranslate(left + (right - left - bmp.getWidth() * scale) / 2, top + (bottom - top - bmp.getHeight() * scale) / 2);
            // Drawing the rounded rect with a bitmap shader clips the image to the rounded
            // corners; the shader is cleared afterwards so imagePaint holds no bitmap between
            // draws.
            BitmapShader shader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shader.setLocalMatrix(imageMatrix);
            imagePaint.setShader(shader);
            canvas.drawRoundRect(cardRect, 12 * density, 12 * density, imagePaint);
            imagePaint.setShader(null);
        } else {
            // The title is drawn as placeholder text only when there is no URL or
            // ImagePreloader.isCached returns false for it.
            boolean notCached = item.getCover() == null || !ImagePreloader.INSTANCE.isCached(item.getCover());
            if (notCached) {
                textPaint.setTypeface(Typeface.DEFAULT);
                textPaint.setTextSize(12 * textScale);
                textPaint.setColor(mutedColor);
                List<String> linhas = wrapText(item.getName(), (right - left) - 16 * density, 3);
                float step = 16 * textScale;
                // Centers the block of lines vertically by placing the first baseline half the
                // block's line spacing above the middle, plus 4 scaled pixels.
                float ty = top + (bottom - top) / 2 - step * (linhas.size() - 1) / 2 + 4 * textScale;
                for (String l : linhas) {
                    canvas.drawText(l, left + ((right - left) - textPaint.measureText(l)) / 2, ty, textPaint);
                    ty += step;
                }
            }
        }
        if (isFocused) {
            cardPaint.setStyle(Paint.Style.STROKE);
            cardPaint.setStrokeWidth(2 * density);
            cardPaint.setColor(accentColor);
            // The accent stroke is inset by one dp so it lies inside the card edge.
            cardRect.set(left + density, top + density, right - density, bottom - density);
            canvas.drawRoundRect(cardRect, 12 * density, 12 * density, cardPaint);
            cardPaint.setStyle(Paint.Style.FILL);
        }
        // Rating pill in the top-left corner over the image, drawn only for a non-empty rating.
        if (item.getRating().length() > 0) {
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextSize(11 * textScale);
            String rating = "★ " + item.getRating();
            float ratingWidth = textPaint.measureText(rating) + 12 * density;
            cardRect.set(left + 6 * density, top + 6 * density, left + 6 * density + ratingWidth, top + 24 * density);
            cardPaint.setColor(Color.argb(209, 14, 16, 20));
            canvas.drawRoundRect(cardRect, 10 * density, 10 * density, cardPaint);
            textPaint.setColor(Color.parseColor("#FFD166"));
            canvas.drawText(rating, cardRect.left + 6 * density, cardRect.bottom - 5 * density, textPaint);
        }
        // Badge pill in the accent color, anchored 6 dp above the image's bottom-left corner.
        if (item.getBadge().length() > 0) {
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextSize(12 * textScale);
            float badgeWidth = textPaint.measureText(item.getBadge()) + 14 * density;
            cardRect.set(left + 6 * density, bottom - 28 * density, left + 6 * density + badgeWidth, bottom - 6 * density);
            cardPaint.setColor(accentColor);
            canvas.drawRoundRect(cardRect, 8 * density, 8 * density, cardPaint);
            textPaint.setColor(Color.WHITE);
            canvas.drawText(item.getBadge(), cardRect.left + 7 * density, cardRect.bottom - 6 * density, textPaint);
        }
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(12 * textScale);
        // The label is drawn brighter only on the focused card.
        textPaint.setColor(isFocused ? textColor : mutedColor);
        CharSequence titulo = TextUtils.ellipsize(item.getName(), textPaint, cellWidth - 6 * density, TextUtils.TruncateAt.END);
        canvas.drawText(titulo, 0, titulo.length(), left, bottom + 6 * density + 14 * textScale, textPaint);
        canvas.restore();
    }

    /**
     * Splits text into at most maxLines lines that fit maxWidth, and the last allowed line takes
     * all remaining text, ellipsized. Each other line takes the characters breakText says fit.
     * When that stops short of the end, the cut moves to the position lastIndexOf returns if that position
     * is positive.
     */
    private final List<String> wrapText(String text, float maxWidth, int maxLines) {
        List<String> lines = new ArrayList<>();
        String restante = StringsKt.trim((CharSequence) text).toString();
        while (restante.length() > 0 && lines.size() < maxLines) {
            if (lines.size() == maxLines - 1) {
                lines.add(TextUtils.ellipsize(restante, textPaint, maxWidth, TextUtils.TruncateAt.END).toString());
                break;
            }
            int take = textPaint.breakText(restante, true, maxWidth, null);
            if (take < restante.length()) {
                int quebra = StringsKt.lastIndexOf(restante, ' ', take, false);
                if (quebra > 0) take = quebra;
            }
            lines.add(StringsKt.trim((CharSequence) restante.substring(0, take)).toString());
            restante = StringsKt.trim((CharSequence) restante.substring(take)).toString();
        }
        return lines;
    }

    @Override
    protected void onFocusChanged(boolean gained, int direction, Rect previouslyFocused) {
        super.onFocusChanged(gained, direction, previouslyFocused);
        if (gained) {
            // A pending focusById keeps its chosen card; otherwise entering from the top restarts
            // at the first card.
            if (enterFromTop && pendingFocusId == null) {
                selectedIndex = 0;
                scrollOffset = 0f;
            }
            clampScroll();
            emitFocus();
        }
        invalidate();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent evento) {
        // Any key press ends a pending focusById hold.
        pendingFocusId = null;
        highlightUntil = 0L;
        if (items.isEmpty()) return super.onKeyDown(keyCode, evento);
        int coluna = selectedIndex % columns;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // Returning false on the top row lets focus leave the grid upward.
                if (selectedIndex < columns) return false;
                selectedIndex -= columns;
                clampScroll();
                invalidate();
                emitFocus();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                int totalLinhas = (items.size() - 1) / columns;
                int linhaAtual = selectedIndex / columns;
                // Down on the last row is consumed, so focus cannot leave the grid downward.
                if (linhaAtual >= totalLinhas) return true;
                // A shorter row below lands on its last item. Example with 7 columns and 10 items:
                // from index 5, min(9, 12) = 9.
                selectedIndex = Math.min(items.size() - 1, selectedIndex + columns);
                clampScroll();
                invalidate();
                emitFocus();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Left from the first column returns false so focus can move to a view on the
                // left; right at the last column or last item is consumed instead.
                if (coluna == 0) return false;
                selectedIndex -= 1;
                clampScroll();
                invalidate();
                emitFocus();
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (coluna == columns - 1 || selectedIndex >= items.size() - 1) return true;
                selectedIndex += 1;
                clampScroll();
                invalidate();
                emitFocus();
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                // Tracking is what lets onKeyLongPress fire; the first, non-repeated press clears
                // any old long-press flag.
                evento.startTracking();
                if (evento.getRepeatCount() == 0) longPressed = false;
                return true;
            default:
                return super.onKeyDown(keyCode, evento);
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent evento) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            longPressed = true;
            return true;
        }
        return super.onKeyLongPress(keyCode, evento);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent evento) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            if (!items.isEmpty()) {
                // A long press sends a hold event instead of an open event, and a canceled key
                // sends neither.
                if (longPressed) {
                    WritableMap payload = Arguments.createMap();
                    payload.putInt("indice", selectedIndex);
                    emitEvent("topSegurar", payload);
                } else if (!evento.isCanceled()) {
                    WritableMap payload = Arguments.createMap();
                    payload.putInt("indice", selectedIndex);
                    emitEvent("topAbrir", payload);
                }
            }
            longPressed = false;
            return true;
        }
        return super.onKeyUp(keyCode, evento);
    }

    private final void emitFocus() {
        if (items.isEmpty()) return;
        WritableMap payload = Arguments.createMap();
        payload.putInt("indice", selectedIndex);
        emitEvent("topFocar", payload);
    }

    private final void emitEvent(String tipo, WritableMap payload) {
        int viewId = getId();
        // With no dispatcher for this view's tag, the event is dropped.
        EventDispatcher dispatcher = UIManagerHelper.getEventDispatcherForReactTag(themeContext, viewId);
        if (dispatcher != null) {
            dispatcher.dispatchEvent(new GradeEvent(UIManagerHelper.getSurfaceId(themeContext), viewId, tipo, payload));
        }
    }
}
